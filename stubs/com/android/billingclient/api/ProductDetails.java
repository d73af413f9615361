/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String b() {
        return productId;
    }
}
