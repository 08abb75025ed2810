/*
 * Stores an id, a name and a listener so that a later run repeats registerForProduct with those
 * values and reports to the same listener.
 */
package app.feature.product;

import app.auth.ResponseListener;

/**
 * Retries registerForProduct on the repository.
 */
public final class ParseProductTaskRunner implements Runnable {
    public final ProductRepository owner;
    public final int id;
    public final String name;
    public final ResponseListener listener;

    public ParseProductTaskRunner(ProductRepository owner, int id, String name, ResponseListener listener) {
        this.owner = owner;
        this.id = id;
        this.name = name;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The name is passed unchanged, including null if that was given to the constructor.
        owner.registerForProduct(id, name, listener);
    }
}
