/*
 * Robolectric tests of the billing flow as NativeManager drives it, against a BillingClient that
 * is reset and given two priced products before launch. Each test loads products or buys, runs the
 * looper and checks the ShadowNative calls the core received. setResponses gives the store's
 * answer to setup, then to the query; the two answers decide whether the core gets LoadedProducts,
 * UnavailablePurchases or nothing. The last tests call Security.verifyPurchase directly and count
 * restore log lines across a pause and resume.
 */
package com.kb.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.kb.common.NativeManager;
import com.kb.common.ShadowNative;
import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

public class StoreTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;

    @Override
    protected void beforeLaunch() {
        BillingClient.reset();
        BillingClient.addProduct("coins_100", "0.99 USD");
        BillingClient.addProduct("no_ads", "2.99 USD");
    }

    @Test
    public void theStoresProductsReachTheCoreAndAnUnpaidPurchaseFails() throws Exception {
        startCore();

        // coins_500 isn't in the store, so LoadedProducts lists only the two known products, each
        // written as id;price followed by #.
        manager.loadProducts("coins_100;coins_500", "no_ads");
        idle();
        // Two purchases are asked for, yet only one ItemPurchasing and one ItemFailed arrive; the
        // failure is coins_100's, with true.
        manager.addPurchase("coins_100");
        manager.addPurchase("no_ads");
        idle();

        assertArrayEquals(new Object[] {"coins_100;0.99 USD#no_ads;2.99 USD#"}, await("LoadedProducts", 1).get(0).args);
        await("ItemFailed", 1);
        drainCoreCalls();
        assertEquals(1, ShadowNative.calls("ItemPurchasing").size());
        assertEquals(1, ShadowNative.calls("ItemFailed").size());
        assertArrayEquals(new Object[] {"coins_100", true}, ShadowNative.calls("ItemFailed").get(0).args);
    }

    @Test
    public void aRefusingStoreMakesPurchasesUnavailable() throws Exception {
        startCore();
        BillingClient.setResponses(BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

        manager.loadProducts("coins_100", "no_ads");
        idle();

        await("UnavailablePurchases", 1);
        assertTrue(ShadowNative.calls("LoadedProducts").isEmpty());
    }

    @Test
    public void aFailedSetupDropsTheQueryUntilTheStoreConnects() throws Exception {
        startCore();
        BillingClient.setResponses(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.OK);
        manager.loadProducts("coins_100", "no_ads");
        idle();
        drainCoreCalls();
        assertTrue(ShadowNative.calls("LoadedProducts").isEmpty());
        assertTrue(ShadowNative.calls("UnavailablePurchases").isEmpty());

        BillingClient.setResponses(BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.OK);
        manager.loadProducts("coins_100", "no_ads");
        idle();

        await("LoadedProducts", 1);
    }

    @Test
    public void aPaidPurchaseIsRefusedByTheSignatureCheck() throws Exception {
        startCore();
        manager.loadProducts("coins_100", "no_ads");
        idle();
        // The app's key rejects this signature, so the purchase never reaches the core as
        // Purchased, PurchaseRestored or ItemFailed.
        BillingClient.setNextPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"purchaseTime\":1}", "c2lnbmF0dXJl"));

        manager.addPurchase("coins_100");
        idle();

        await("ItemPurchasing", 1);
        drainCoreCalls();
        assertTrue(ShadowNative.calls("Purchased").isEmpty());
        assertTrue(ShadowNative.calls("PurchaseRestored").isEmpty());
        assertTrue(ShadowNative.calls("ItemFailed").isEmpty());
        // Checked directly, the same signature gives false without an exception, so the key
        // resource parses as an RSA key.
        assertFalse(Security.verifyPurchase(activity.getString(com.kb.mobfree.R.string.base64), "{}", "c2lnbmF0dXJl"));
    }

    @Test(expected = IOException.class)
    public void aKeyThatIsNoRsaKeyIsAnError() throws IOException {
        // The string is Base64 but not an X.509 RSA key, so this throws IOException instead of
        // returning false.
        Security.verifyPurchase("bm90IGEga2V5", "{}", "c2lnbmF0dXJl");
    }

    @Test
    public void purchasesAreQueriedAgainOnResume() throws Exception {
        startCore();
        manager.loadProducts("coins_100", "no_ads");
        idle();
        int queries = restoreLogs();

        // The counts taken before and after show that resuming makes exactly one more purchase
        // query.
        controller.pause();
        controller.resume();
        idle();

        assertEquals(queries + 1, restoreLogs());
    }

    /** What the store says of the purchases it holds: none here. */
    private static int restoreLogs() {
        // Each such line under MARKET marks one query the store answered with no purchases.
        return (int) ShadowLog.getLogsForTag("MARKET").stream().filter(log -> log.msg.startsWith("Cannot restore purchases")).count();
    }
}
