/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> products) { this.products = products; return this; }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id;

        private Product(String id) { this.id = id; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id;

            public Builder setProductId(String id) { this.id = id; return this; }

            public Builder setProductType(String type) { return this; }

            public Product build() { return new Product(id); }
        }
    }
}
