// Stand-in for Google Play Billing: a purchase, read from the store's JSON (purchaseToken, purchaseState). Short
// names that the Cocos2d-x version calls: a() the JSON, b() the state, c() the token.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String json;
    private final JSONObject parsed;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public int getPurchaseState() {
        return parsed.optInt("purchaseState");
    }

    public String a() {
        return getOriginalJson();
    }

    public int b() {
        return getPurchaseState();
    }

    public String c() {
        return parsed.optString("purchaseToken");
    }
}
