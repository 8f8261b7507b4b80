// Stand-in for Google Play Billing: the purchase to consume; b() is the short name that the Cocos2d-x version
// calls for setPurchaseToken.
package com.android.billingclient.api;

public class ConsumeParams {

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder b(String purchaseToken) {
            return setPurchaseToken(purchaseToken);
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
