/*
 * Stand-in for the Paytm payment SDK's PaytmOrder (the SDK is not served by any registry): it only
 * carries the order parameters to PaytmPGService.
 */
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    final HashMap<String, String> params;

    public PaytmOrder(HashMap<String, String> params) {
        this.params = params;
    }
}
