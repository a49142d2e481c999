// Stand-in for Play Billing's PurchasesUpdatedListener (see com.android.billingclient.api.BillingClient).
package C0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.List;

public interface i_2 {
    void onPurchasesUpdated(c_2 billingResult, List<Purchase> purchases);
}
