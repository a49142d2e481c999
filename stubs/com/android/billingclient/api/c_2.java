// Stand-in for Play Billing's BillingResult (see BillingClient).
package com.android.billingclient.api;

public class c_2 {
    public static class Builder {
        private int responseCode;

        /** setResponseCode */
        public Builder d(int code) {
            responseCode = code;
            return this;
        }

        public c_2 a() {
            return new c_2(responseCode);
        }
    }

    private final int responseCode;

    private c_2(int responseCode) {
        this.responseCode = responseCode;
    }

    /** newBuilder */
    public static Builder d() {
        return new Builder();
    }

    /** getResponseCode */
    public int c() {
        return responseCode;
    }

    @Override
    public String toString() {
        // Gives only the number; Play Billing's text also names the code and the debug message.
        return String.valueOf(responseCode);
    }
}
