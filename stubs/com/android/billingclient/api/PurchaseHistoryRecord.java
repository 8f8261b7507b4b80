// Stand-in for Google Play Billing: a past purchase, read from the store's JSON; b() is its token, the short name
// that the Cocos2d-x version calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {

    private final String purchaseToken;

    public PurchaseHistoryRecord(String json, String signature) throws JSONException {
        purchaseToken = new JSONObject(json).optString("purchaseToken");
    }

    public String b() {
        return purchaseToken;
    }
}
