/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import i1.a_2;
import i1.b_2;
import i1.d_2;
import i1.g_2;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /** Answers a product query. */
    public interface ProductDetailsResponseListener {
        void a(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public static class Builder {
        /**
         * The purchase listener is dropped, so nothing is ever told of a purchase; Google Play
         * Billing keeps it and reports purchase updates to it.
         */
        public Builder c(g_2 purchasesUpdatedListener) {
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient();
        }
    }

    private static final BillingResult UNAVAILABLE = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);

    public static Builder c(Context context) {
        return new Builder();
    }

    /** Starts the connection: there is no store here, so it reports billing unavailable. */
    public void e(d_2 stateListener) {
        stateListener.a(UNAVAILABLE);
    }

    /**
     * Answers at once, on the calling thread, with billing unavailable and no products, whatever
     * the params.
     */
    public void d(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.a(UNAVAILABLE, Collections.<ProductDetails>emptyList());
    }

    public BillingResult b(Activity activity, BillingFlowParams params) {
        return UNAVAILABLE;
    }

    public void a(a_2 params, b_2 listener) {
        listener.a(UNAVAILABLE);
    }
}
