/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
