// Stand-in for Play Billing's PurchasesResponseListener (see com.android.billingclient.api.BillingClient).
package C0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.List;

public interface h_2 {
    void a(c_2 billingResult, List<Purchase> purchases);
}
