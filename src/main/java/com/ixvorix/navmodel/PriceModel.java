package com.ixvorix.navmodel;

/**
 * One row of the price estimator: a group header (itemType "header") or an item (itemType "item")
 * with its price and the count the user picked.
 */
public class PriceModel {
    private final String itemType;
    private final String category;
    private final String label;
    private final String price;
    private final String imageUrl;
    private int count;

    public PriceModel(String itemType, String category, String label, String price, String imageUrl) {
        this.itemType = itemType;
        this.category = category;
        this.label = label;
        this.price = price;
        this.imageUrl = imageUrl;
    }

    public String getItemType() {
        return itemType;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public String getPrice() {
        return price;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
