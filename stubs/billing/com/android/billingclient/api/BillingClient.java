/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. It connects at once and describes any product
 * asked with one 1,00 € offer. It answers unpaid: every purchase flow it opens ends as cancelled by
 * the user, and it owns no purchase unless a test's own call adds one to OWNED; launching the flow
 * for an owned product answers ITEM_ALREADY_OWNED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    /** Purchases the Play account owns; only a test adds to it. */
    public static final List<Purchase> OWNED = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener state) {
        ready = true;
        state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) found.add(new ProductDetails(product.id));
        answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String product = params.products.get(0).details.getProductId();
        synchronized (OWNED) {
            for (Purchase purchase : OWNED) if (purchase.getProducts().contains(product)) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(OWNED));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> details;

        QueryProductDetailsResult(List<ProductDetails> details) { this.details = details; }

        public List<ProductDetails> getProductDetailsList() { return details; }
    }
}
