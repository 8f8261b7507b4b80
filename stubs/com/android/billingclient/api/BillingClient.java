// Stand-in for Google Play Billing's client, both generations that the app uses (short names in the Cocos2d-x
// version). It connects at once and answers as the store would for a user who pays nothing: product queries
// give those asked ids that the catalogue lists, a billing flow ends cancelled, nothing is owned, there is no
// purchase history, and consuming succeeds.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class BillingClient {

    // The store's product list, as its console gives it: product id to formatted price (null for a product with
    // no one-time offer). Empty until the host side (a test or a run) lists some.
    public static final Map<String, String> catalogue = new LinkedHashMap<>();

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }

        public BillingClient a() {
            return build();
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, BiConsumer<BillingResult, List<SkuDetails>> detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus)
            if (catalogue.containsKey(sku))
                list.add(new SkuDetails(sku, catalogue.get(sku)));
        detailsListener.accept(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            if (catalogue.containsKey(product.productId))
                list.add(new ProductDetails(product.productId, catalogue.get(product.productId)));
        detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryPurchaseHistoryAsync(String skuType, BiConsumer<BillingResult, List<PurchaseHistoryRecord>> historyListener) {
        historyListener.accept(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, BiConsumer<BillingResult, String> consumeListener) {
        consumeListener.accept(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }
}
