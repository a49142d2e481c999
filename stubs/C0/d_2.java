// Stand-in for Play Billing's BillingClientStateListener (see com.android.billingclient.api.BillingClient).
package C0;

import com.android.billingclient.api.c_2;

public interface d_2 {
    void onBillingSetupFinished(c_2 billingResult);

    void onBillingServiceDisconnected();
}
