// Stand-in for Play Billing's AcknowledgePurchaseParams (see com.android.billingclient.api.BillingClient).
package C0;

public class a_2 {
    public static class Builder {
        private String purchaseToken;

        /** setPurchaseToken */
        public Builder b(String token) {
            purchaseToken = token;
            return this;
        }

        /**
         * Play Billing's build throws IllegalArgumentException without a token; this one doesn't.
         */
        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }

    public final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }
}
