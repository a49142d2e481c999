// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (see com.android.billingclient.api.BillingClient).
package C0;

import com.android.billingclient.api.c_2;

public interface b_2 {
    void a(c_2 billingResult);
}
