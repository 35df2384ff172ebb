/* Stand-in for Google Play Billing, which the registries here do not serve: a store where nothing was bought. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
