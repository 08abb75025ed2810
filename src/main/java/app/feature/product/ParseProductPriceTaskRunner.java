/*
 * Stores a product id, a price and a listener so that a later run repeats placeBid with exactly
 * those values.
 */
package app.feature.product;

import app.auth.ResponseListener;

/**
 * Retries placeBid with the values captured at construction.
 */
public final class ParseProductPriceTaskRunner implements Runnable {
    public final ProductRepository owner;
    public final int productId;
    /**
     * Kept as a double and passed through without rounding, so 12.5 reaches placeBid as 12.5.
     */
    public final double price;
    public final ResponseListener listener;

    public ParseProductPriceTaskRunner(ProductRepository owner, int productId, double price, ResponseListener listener) {
        this.owner = owner;
        this.productId = productId;
        this.price = price;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The arguments are fixed at construction, so a repeated bid uses the original price even
        // if the caller has changed it since.
        owner.placeBid(productId, price, listener);
    }
}
