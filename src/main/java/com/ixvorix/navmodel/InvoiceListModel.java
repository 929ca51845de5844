/*
 * Fixed at construction, since there are no setters: product name, quantity, unit price and unit.
 */
package com.ixvorix.navmodel;

/** One line item of an invoice (filled by Invoice, shown by InvoiceAdapter). */
public class InvoiceListModel {
    private final String productname;
    /**
     * Boxed Doubles, so quantity and price may be null. Unboxing a null one in arithmetic throws
     * NullPointerException.
     */
    private final Double quantity;
    private final Double price;
    private final String unit;

    public InvoiceListModel(String productname, Double quantity, Double price, String unit) {
        this.productname = productname;
        this.quantity = quantity;
        this.price = price;
        this.unit = unit;
    }

    public String getProductname() {
        return productname;
    }

    public Double getQuantity() {
        return quantity;
    }

    public Double getPrice() {
        return price;
    }

    public String getUnit() {
        return unit;
    }
}
