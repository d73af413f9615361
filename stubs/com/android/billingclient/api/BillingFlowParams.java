/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The list is ignored and the built params are empty; Google Play Billing keeps the
         * product details for the purchase flow.
         */
        public Builder b(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            public Builder b(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
