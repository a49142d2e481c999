// Stand-in for Play Billing's ProductDetails (see BillingClient).
package com.android.billingclient.api;

public class e_2 {
    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /** getFormattedPrice */
        public String a() {
            return formattedPrice;
        }
    }

    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    e_2(String productId, String formattedPrice) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    /** getProductId */
    public String c() {
        return productId;
    }

    /** getOneTimePurchaseOfferDetails */
    public OneTimePurchaseOfferDetails a() {
        // Never null here, unlike Play Billing's, which gives null for a product without a
        // one-time offer.
        return offer;
    }
}
