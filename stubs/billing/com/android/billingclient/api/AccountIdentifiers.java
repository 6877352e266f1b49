/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String account;

    AccountIdentifiers(String account) { this.account = account; }

    public String getObfuscatedAccountId() { return account; }
}
