package com.ixvorix.navmodel;

/**
 * One MyCash wallet transaction: type "in" or "out", amount, title and date as the server sends them.
 */
public class TransactionModel {
    private String type, amount, title, date;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
