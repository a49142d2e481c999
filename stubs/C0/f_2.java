// Stand-in for Play Billing's ConsumeResponseListener (see com.android.billingclient.api.BillingClient).
package C0;

import com.android.billingclient.api.c_2;

public interface f_2 {
    void a(c_2 billingResult, String purchaseToken);
}
