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

    public double getCurrentBid() { return auctionCurrentBid; }

    public void setCurrentBid(double value) { auctionCurrentBid = value; }

    /** 1 when the user has bid on this auction. */
    public int getHasBid() { return bid; }

    public void setHasBid(int value) { bid = value; }

    public double getMyBid() { return bidValue; }

    public void setMyBid(double value) { bidValue = value; }

    /** Registrations so far (the server's usedCounter). */
    public int getRegistrations() { return usedCounter; }

    public void setRegistrations(int value) { usedCounter = value; }

    /** The chosen attribute (option) id sent with the registration. */
    public int getQuantity() { return attrId; }

    public void setQuantity(int value) { attrId = value; }
}
