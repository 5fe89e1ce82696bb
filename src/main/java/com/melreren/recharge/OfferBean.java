/*
 * Plain holder for one offer. Its field names match, case included, the keys of each object in the
 * OFFERLIST JSON the tests receive. Price and MinQty are kept as text even though that JSON sends
 * them as numbers.
 */
package com.melreren.recharge;

public class OfferBean {
    private int Id;
    private String ItemName;
    private String ItemDescription;
    private String ItemUrl;
    private String ItemImage;
    /**
     * Stored as text; for the LPG Hose Pipe offer the tests see "190" with MinQty "2", shown as a
     * total of "Rs. 380.0".
     */
    private String Price;
    private String MinQty;
    private boolean IsActive;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getItemDescription() {
        return ItemDescription;
    }

    public void setItemDescription(String itemDescription) {
        ItemDescription = itemDescription;
    }

    public void setItemUrl(String itemUrl) {
        ItemUrl = itemUrl;
    }

    public String getItemImage() {
        return ItemImage;
    }

    public void setItemImage(String itemImage) {
        ItemImage = itemImage;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getMinQty() {
        return MinQty;
    }

    public void setMinQty(String minQty) {
        MinQty = minQty;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }
}
