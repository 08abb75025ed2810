package app.feature.product;

import java.io.Serializable;

/**
 * A product of the shop or auction module, as stored in the Product table. registered/attrId
 * hold the user's registration, bid/bidValue the user's own bid.
 */
public class Product implements Serializable {
    public int id;
    public int categoryId;
    public String name;
    public String description;
    public int position;
    public String photo;
    public String video;
    public String currency;
    public String attributes;
    public double price;
    public int start;
    public int end;
    public boolean canRegister;
    public int amountLimit;
    public int usedCounter;
    public int registered;
    public int attrId;
    public boolean auctionable;
    public int auctionStartsAt;
    public int auctionEndsAt;
    public double auctionStartingPrice;
    public double auctionStep;
    public boolean auctionFinished;
    public double auctionCurrentBid;
    public int bid;
    public double bidValue;
    public String tag;
}
