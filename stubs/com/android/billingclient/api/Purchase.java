/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package com.android.billingclient.api;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final int state;
    private final boolean acknowledged;
    private final String token;

    Purchase(int state, boolean acknowledged, String token) {
        this.state = state;
        this.acknowledged = acknowledged;
        this.token = token;
    }

    public int b() {
        return state;
    }

    public boolean e() {
        return acknowledged;
    }

    public String c() {
        return token;
    }
}
