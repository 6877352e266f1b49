/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> products;

        /**
         * This stub drops the account id, unlike Play billing, which hands it back in the
         * resulting purchase's account identifiers.
         */
        public Builder setObfuscatedAccountId(String account) { return this; }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) { this.products = products; return this; }

        public BillingFlowParams build() { return new BillingFlowParams(products); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) { this.details = details; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }

            public Builder setOfferToken(String token) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
