// Stand-in for Play Billing's ConsumeParams (see com.android.billingclient.api.BillingClient).
package C0;

public class e_2 {
    public static class Builder {
        private String purchaseToken;

        /** setPurchaseToken */
        public Builder b(String token) {
            purchaseToken = token;
            return this;
        }

        /**
         * Unlike Play Billing's, builds without a token instead of throwing.
         */
        public e_2 a() {
            return new e_2(purchaseToken);
        }
    }

    public final String purchaseToken;

    private e_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }
}
