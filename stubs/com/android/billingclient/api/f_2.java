// Stand-in for Play Billing's QueryProductDetailsParams (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    /** A product asked for. */
    public static class b_2 {
        public static class Builder {
            private String productId;
            private String productType;

            /** setProductId */
            public Builder b(String id) {
                productId = id;
                return this;
            }

            /** setProductType */
            public Builder c(String type) {
                productType = type;
                return this;
            }

            /**
             * No check that the id and type are set; Play Billing's build throws when either is
             * missing.
             */
            public b_2 a() {
                return new b_2(productId, productType);
            }
        }

        final String productId;
        final String productType;

        private b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        /** newBuilder */
        public static Builder a() {
            return new Builder();
        }
    }

    public static class Builder {
        private List<b_2> products = new ArrayList<>();

        /** setProductList */
        public Builder b(List<b_2> list) {
            // Takes an empty list, which Play Billing's setter rejects with
            // IllegalArgumentException.
            products = list;
            return this;
        }

        public f_2 a() {
            return new f_2(products);
        }
    }

    final List<b_2> products;

    private f_2(List<b_2> products) {
        this.products = products;
    }

    /** newBuilder */
    public static Builder a() {
        return new Builder();
    }
}
