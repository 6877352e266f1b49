/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
