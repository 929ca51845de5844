/*
 * Mutable bean for one coupon offer: code, description, title, expiry date, image URL and the
 * message for a successful use. Each field stays null until its setter runs, and no value is
 * checked.
 */
package com.ixvorix.navmodel;

public class OfferListModel {
    /**
     * A plain string, with no format or case check here.
     */
    private String couponCode;
    private String couponDescription;
    private String title;
    /**
     * Kept as text, so this model never parses or compares expiry dates.
     */
    private String expiryDate;
    private String imageUrl;
    private String successMessage;

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCouponDescription() {
        return couponDescription;
    }

    public void setCouponDescription(String couponDescription) {
        this.couponDescription = couponDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
