/*
 * Mutable bean for one order. Ids, statuses, dates, times, amounts and details are all kept as
 * strings just as they are set, plus one boolean flag. Nothing is parsed or checked here, so
 * string fields stay null until set and accept any value.
 */
package com.ixvorix.navmodel;

/** One order of the My orders list (filled by MyBookingFragment, shown by ListAdapter). */
public class OrderListModel {
    /**
     * orderid and salesorder_id are separate fields, and nothing here ties one to the other.
     */
    private String orderid;
    private String salesorder_id;
    private String contactid;
    /**
     * Three statuses are held apart: ordderStatus, processing_status and payment_status. Each is
     * set on its own, and callers use the getter and setter names as they stand.
     */
    private String ordderStatus;
    private String processing_status;
    private String payment_status;
    /**
     * Dates and times are separate strings. Sorting or comparing orders by them needs parsing
     * elsewhere, since string order need not match time order.
     */
    private String orderdate;
    private String pickupdate;
    private String pickuptime;
    private String deliveryDate;
    private String deliveryTime;
    /**
     * Amounts are strings too. totalbill and total_payable are kept separately, and any difference
     * between them is not worked out here.
     */
    private String totalbill;
    private String total_payable;
    /**
     * turnaround, instruction, category and rider are free-form strings; empty and null are both
     * accepted.
     */
    private String turnaround;
    private String instruction;
    private String category;
    private String rider;
    /**
     * A primitive, so it is false when setPreponable is never called, unlike the string fields,
     * which default to null.
     */
    private boolean preponable;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getSalesorder_id() {
        return salesorder_id;
    }

    public void setSalesorder_id(String salesorder_id) {
        this.salesorder_id = salesorder_id;
    }

    public String getContactid() {
        return contactid;
    }

    public void setContactid(String contactid) {
        this.contactid = contactid;
    }

    public String getOrdderStatus() {
        return ordderStatus;
    }

    public void setOrdderStatus(String ordderStatus) {
        this.ordderStatus = ordderStatus;
    }

    public String getProcessing_status() {
        return processing_status;
    }

    public void setProcessing_status(String processing_status) {
        this.processing_status = processing_status;
    }

    public String getPayment_status() {
        return payment_status;
    }

    public void setPayment_status(String payment_status) {
        this.payment_status = payment_status;
    }

    public String getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(String orderdate) {
        this.orderdate = orderdate;
    }

    public String getPickupdate() {
        return pickupdate;
    }

    public void setPickupdate(String pickupdate) {
        this.pickupdate = pickupdate;
    }

    public String getPickuptime() {
        return pickuptime;
    }

    public void setPickuptime(String pickuptime) {
        this.pickuptime = pickuptime;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getTotalbill() {
        return totalbill;
    }

    public void setTotalbill(String totalbill) {
        this.totalbill = totalbill;
    }

    public String getTotal_payable() {
        return total_payable;
    }

    public void setTotal_payable(String total_payable) {
        this.total_payable = total_payable;
    }

    public String getTurnaround() {
        return turnaround;
    }

    public void setTurnaround(String turnaround) {
        this.turnaround = turnaround;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getRider() {
        return rider;
    }

    public void setRider(String rider) {
        this.rider = rider;
    }

    public boolean isPreponable() {
        return preponable;
    }

    public void setPreponable(boolean preponable) {
        this.preponable = preponable;
    }
}
