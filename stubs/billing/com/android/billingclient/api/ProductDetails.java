/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** One in-app product with a single one-time offer of 1,00 €. */
public final class ProductDetails {
    private final String id;

    ProductDetails(String id) { this.id = id; }

    public String getProductId() { return id; }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return Collections.singletonList(new OneTimePurchaseOfferDetails("offer:" + id));
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String token;

        OneTimePurchaseOfferDetails(String token) { this.token = token; }

        public String getPriceCurrencyCode() { return "EUR"; }

        public long getPriceAmountMicros() { return 1_000_000L; }

        public String getFormattedPrice() { return "1,00 €"; }

        public String getOfferToken() { return token; }
    }
}
