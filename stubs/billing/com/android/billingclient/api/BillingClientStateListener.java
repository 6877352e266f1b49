/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
