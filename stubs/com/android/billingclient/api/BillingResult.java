// Stand-in for Google Play Billing: a response code; a() is the short name that the Cocos2d-x version calls.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int a() {
        return responseCode;
    }
}
