// Stand-in for Play Billing's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    /** ProductDetailsParams: the product to buy. */
    public static class b_3 {
        public static class Builder {
            private e_2 productDetails;

            /** setProductDetails */
            public Builder b(e_2 details) {
                productDetails = details;
                return this;
            }

            /**
             * Accepts null details, which Play Billing's build rejects.
             */
            public b_3 a() {
                return new b_3(productDetails);
            }
        }

        final e_2 productDetails;

        private b_3(e_2 productDetails) {
            this.productDetails = productDetails;
        }

        /** newBuilder */
        public static Builder b() {
            return new Builder();
        }
    }

    public static class Builder {
        private List<b_3> products = new ArrayList<>();

        /** setProductDetailsParamsList */
        public Builder b(List<b_3> list) {
            products = list;
            return this;
        }

        /**
         * Builds with an empty product list, where Play Billing's build throws
         * IllegalArgumentException.
         */
        public b_2 a() {
            return new b_2(products);
        }
    }

    final List<b_3> products;

    private b_2(List<b_3> products) {
        this.products = products;
    }

    /** newBuilder */
    public static Builder a() {
        return new Builder();
    }
}
