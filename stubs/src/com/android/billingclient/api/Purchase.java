/* Stand-in for Google Play Billing, which the registries here do not serve: a store where nothing was bought. */
package com.android.billingclient.api;

/** A purchase; this store never makes one. */
public class Purchase {
    private final int purchaseState;
    private final String purchaseToken;

    Purchase(int purchaseState, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
