// Stand-in for Play Billing's QueryPurchasesParams (see com.android.billingclient.api.BillingClient).
package C0;

public class j_2 {
    public static class Builder {
        private String productType;

        /** setProductType */
        public Builder b(String type) {
            productType = type;
            return this;
        }

        /**
         * Unlike Play Billing's, builds without a product type instead of throwing.
         */
        public j_2 a() {
            return new j_2(productType);
        }
    }

    public final String productType;

    private j_2(String productType) {
        this.productType = productType;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }
}
