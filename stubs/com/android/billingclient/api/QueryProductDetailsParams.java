/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Drops the list, so the params hold no products; Play Billing's builder keeps them.
         */
        public Builder b(List<Product> products) {
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams();
        }
    }

    public static class Product {
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            public Builder b(String productId) {
                return this;
            }

            public Builder c(String productType) {
                return this;
            }

            public Product a() {
                return new Product();
            }
        }
    }
}
