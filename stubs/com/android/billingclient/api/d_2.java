// Stand-in for Play Billing's PendingPurchasesParams (see BillingClient).
package com.android.billingclient.api;

public class d_2 {
    public static class Builder {
        /** enableOneTimeProducts */
        public Builder b() {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }

    /** newBuilder */
    public static Builder c() {
        return new Builder();
    }
}
