// Stand-in for Play Billing's QueryProductDetailsResult (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class g_2 {
    private final List<e_2> productDetails;

    g_2(List<e_2> productDetails) {
        this.productDetails = productDetails;
    }

    /** getProductDetailsList */
    public List<e_2> a() {
        return productDetails;
    }
}
