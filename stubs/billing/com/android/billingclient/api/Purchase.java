/*
 * Stand-in for the Google Play billing client, which no registry here serves: only the members
 * that PlayBilling and PlayPurchaseActivity call. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase that a test's own call hands to BillingClient.OWNED; none exists otherwise. */
public final class Purchase {
    private final String product, token, account;
    private final int state;

    public Purchase(String product, String token, int state, String account) {
        this.product = product;
        this.token = token;
        this.state = state;
        this.account = account;
    }

    public List<String> getProducts() { return Collections.singletonList(product); }

    public int getPurchaseState() { return state; }

    public String getPurchaseToken() { return token; }

    public AccountIdentifiers getAccountIdentifiers() { return account == null ? null : new AccountIdentifiers(account); }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }
}
