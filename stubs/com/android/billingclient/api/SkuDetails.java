// Stand-in for Google Play Billing's older product details, under the short names that the Cocos2d-x version
// calls: c() the product id, b() its formatted price.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String b() {
        return price;
    }

    public String c() {
        return sku;
    }
}
