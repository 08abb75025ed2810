package app.feature.product;

import app.auth.ResponseListener;

/**
 * Defers parseCategories on the owner's service with the captured listener.
 */
public final class ParseCategoriesTaskRunner implements Runnable {
    public final ProductService.CategoriesRunnerOwner owner;
    public final ResponseListener listener;

    public ParseCategoriesTaskRunner(ProductService.CategoriesRunnerOwner owner, ResponseListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        owner.service.parseCategories(listener);
    }
}
