/*
 * Stores a ProductRepository and a listener so that a later run repeats fetchIntegratedProducts,
 * and the same listener receives the result of the repeated call.
 */
package app.feature.product;

import app.auth.ResponseListener;

/**
 * Retries fetchIntegratedProducts on the repository with the captured listener.
 */
public final class ParseCategoriesTaskRunner implements Runnable {
    public final ProductRepository owner;
    public final ResponseListener listener;

    public ParseCategoriesTaskRunner(ProductRepository owner, ResponseListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Each run issues a new request, so running the task twice notifies the listener twice.
        owner.fetchIntegratedProducts(listener);
    }
}
