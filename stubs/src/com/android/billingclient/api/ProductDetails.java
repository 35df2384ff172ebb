/* Stand-in for Google Play Billing, which the registries here do not serve: a store where nothing was bought. */
package com.android.billingclient.api;

/** A product for sale; this store offers none. */
public class ProductDetails {
    private ProductDetails() {
    }
}
