// Stand-in for Play Billing's ProductDetailsResponseListener (see com.android.billingclient.api.BillingClient).
package C0;

import com.android.billingclient.api.c_2;

public interface g_2 {
    void a(c_2 billingResult, com.android.billingclient.api.g_2 productDetailsResult);
}
