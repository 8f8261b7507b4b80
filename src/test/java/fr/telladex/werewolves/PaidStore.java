/*
 * Stands in for BillingClient in tests that need a user who pays: every billing flow succeeds at
 * once with a purchase named "bought", the purchase query returns one "owned" purchase, the
 * history returns one "past" record, and every consumed token is recorded in order. Each purchase
 * is built from json(token), which reads the static state when it is called, so a test can set
 * state before a flow to get a pending purchase. Both state and consumed are static and outlive a
 * test, so the tests reset them in setUp.
 */
package fr.telladex.werewolves;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Tests only: the store of a user who pays. Flows end with a purchase in the state {@link #state}; one purchase is owned,
 * one is in the history; consumed tokens are written down. */
@Implements(BillingClient.class)
public class PaidStore {

    /**
     * Read by json() each time it is called; Werewolves3DAndroidLibTest sets it to PENDING for a
     * single flow and resets it in setUp.
     */
    public static int state = Purchase.PurchaseState.PURCHASED;
    /**
     * A copy-on-write list, so the test can read it while billing callbacks append to it.
     */
    public static final List<String> consumed = new CopyOnWriteArrayList<>();

    /**
     * The BillingClient this shadow stands for; its private listener field is read by reflection
     * below.
     */
    @RealObject
    private BillingClient client;

    public static String json(String token) {
        // For example json("owned") with state PURCHASED gives a purchaseToken of "owned" and a
        // purchaseState equal to PurchaseState.PURCHASED.
        return "{\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}";
    }

    private static BillingResult ok() {
        return new BillingResult(BillingClient.BillingResponseCode.OK);
    }

    @Implementation
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
        // Sends the new purchase straight to the listener the client was built with, before
        // launchBillingFlow returns, so the game sees the result in the same call as purchase().
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "listener");
        listener.onPurchasesUpdated(ok(), List.of(new Purchase(json("bought"), "signature")));
        return ok();
    }

    @Implementation
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) throws Exception {
        listener.onQueryPurchasesResponse(ok(), List.of(new Purchase(json("owned"), "signature")));
    }

    @Implementation
    public void queryPurchaseHistoryAsync(String type, BiConsumer<BillingResult, List<PurchaseHistoryRecord>> listener) throws Exception {
        listener.accept(ok(), List.of(new PurchaseHistoryRecord(json("past"), "signature")));
    }

    @Implementation
    public void consumeAsync(ConsumeParams params, BiConsumer<BillingResult, String> listener) {
        // The token is read from the params by reflection and passed back to the listener
        // unchanged.
        String token = ReflectionHelpers.getField(params, "purchaseToken");
        consumed.add(token);
        listener.accept(ok(), token);
    }
}
