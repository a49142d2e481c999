/*
 * Wraps a single BillingClient that loads product details, runs purchase flows and restores
 * existing purchases, and reports outcomes to native game code through Native calls posted with
 * Backgammon.getInstance().execute. loadProducts must come first: it stores the SKU lists and
 * starts setupBillingAsync, which fills mProductDetails and only then queries existing purchases;
 * purchase flows do nothing until that map exists. Requests to the client are wrapped in
 * executeServiceRequest, which defers them until connection setup succeeds. Results reach
 * onPurchasesUpdated, which verifies each purchased entry and sends it to consumption or
 * acknowledgement by SKU list, and those callbacks find the purchase again in mPurchases by token.
 */
package com.kb.billing;

import C0.a_2;
import C0.b_2;
import C0.i_2;
import C0.j_2;

import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The constructor passes this object to the client builder, and onPurchasesUpdated is its
 * implementation of i_2, which is how purchase-flow results come back here.
 */
public class Market implements i_2 {
    private static final String TAG = "MARKET";

    /**
     * Created on the first getInstance call and cleared by disposeInstance, so a later getInstance
     * builds a new client.
     */
    private static Market _instance;

    private BillingClient mBillingClient;
    /**
     * Verified purchases handled so far; the consume and acknowledge callbacks look their purchase
     * up here by f() token, and queryPurchasesAsync clears it before re-delivering store results.
     */
    private final List<Purchase> mPurchases;
    /**
     * Details of the purchase flow in progress; while non-null, purchase, initiatePurchaseFlow and
     * resume do nothing, and onPurchasesUpdated resets it after any result.
     */
    private e_2 mPurchasingSku = null;
    /**
     * Stays null until the first successful details query; once set, later query results are
     * ignored.
     */
    private HashMap<String, e_2> mProductDetails = null;

    /**
     * Holds one request waiting for setup; a second startServiceConnection before setup finishes
     * replaces the earlier one.
     */
    private Runnable mPendingRunnable;

    private String[] consumableSkus;
    private String[] nonconsumableSkus;
    /**
     * Tokens already passed to consumeAsync; created lazily and never cleared here, so a token is
     * sent for consumption at most once per Market instance.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Calls c() and drops the reference only when d() returns true; otherwise mBillingClient is
     * kept.
     */
    public void Dispose() {
        if (mBillingClient != null && mBillingClient.d()) {
            mBillingClient.c();
            mBillingClient = null;
        }
    }

    public Market() {
        mPurchases = new ArrayList<>();
        mPendingRunnable = null;

        mBillingClient = BillingClient.f(Utils.context).c(
                d_2.c().b().a())
                .b()
                .d(this)
                .a();
    }

    public static Market getInstance() {
        if (_instance == null) {
            _instance = new Market();
        }
        return _instance;
    }

    public static void disposeInstance() {
        if (_instance != null) {
            _instance.Dispose();
            _instance = null;
        }
    }

    @Override
    public void onPurchasesUpdated(c_2 billingResult, List<Purchase> purchases) {
        Log.i(TAG, "Purchases updated. Count: " + (purchases != null ? purchases.size() : 0)
                + " ResultCode: " + billingResult);

        // Only PURCHASED entries are handled; entries in any other state are skipped and not
        // reported to native code.
        if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase: purchases) {
                if (purchase.d() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase);
                }
            }
        } else {
            // Failures are reported only while a flow from initiatePurchaseFlow is in progress;
            // the last argument tells native code whether the result was USER_CANCELED.
            if (Backgammon.isAllocated() && mPurchasingSku != null) {
                // Copied into a final local because mPurchasingSku is set to null at the end of
                // this method.
                final String sku = mPurchasingSku.c();
                Log.i(TAG,
                        "The purchase has been "
                                + (billingResult.c() == BillingClient.BillingResponseCode.USER_CANCELED ? "canceled" : "failed")
                                + ". Reason code: " + billingResult.c());

                Backgammon.getInstance().execute(() -> Native.ItemFailed(
                        NativeManager.Instance, sku, billingResult.c() == BillingClient.BillingResponseCode.USER_CANCELED));
            }
        }
        // Reset on every result, success or failure, so a new purchase can start.
        mPurchasingSku = null;
    }

    /**
     * Matching is by substring: an entry of purchase.c() counts if it contains a configured SKU,
     * e.g. "gold_pack_10" matches SKU "gold". Consumables are checked first, so an entry matching
     * both lists is consumed, not acknowledged; purchases matching neither list are not added to
     * mPurchases.
     */
    private void handlePurchase(Purchase purchase) {
        // b() is checked as the signed data and h() as the signature, the same pair later joined
        // with "|" into the receipt sent to native code.
        if (!verifyValidSignature(purchase.b(), purchase.h())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        for (final String sku : consumableSkus) {
            for (final String query : (List<String>) purchase.c()) {
                if (query.contains(sku)) {
                    Log.i(TAG, "Got a verified consumable purchase: " + purchase);

                    mPurchases.add(purchase);
                    // Added before consumeAsync because the consume callback finds the purchase in
                    // mPurchases by its f() token.
                    consumeAsync(purchase.f());
                    return;
                }
            }
        }

        for (final String sku : nonconsumableSkus) {
            for (final String query : (List<String>) purchase.c()) {
                if (query.contains(sku)) {
                    Log.i(TAG, "Got a verified nonconsumable purchase: " + purchase);

                    mPurchases.add(purchase);
                    acknowledgePurchase(purchase.f());
                    return;
                }
            }
        }
    }

    /**
     * An IOException from Security.verifyPurchase is logged and counts as a bad signature, so the
     * purchase is skipped.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(Utils.context.getString(R.string.base64), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Runs the request at once when d() returns true; otherwise it waits for setup, and if setup
     * does not return OK it is never run.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient.d()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(Runnable executeOnSuccess) {
        Log.i(TAG, "Connecting to store...");
        mPendingRunnable = executeOnSuccess;

        mBillingClient.i(new C0.d_2() {
            @Override
            public void onBillingSetupFinished(c_2 billingResult) {
                if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Connection was established.");

                    // Run once and cleared, so a later setup callback does not repeat it.
                    if (mPendingRunnable != null) {
                        mPendingRunnable.run();
                        mPendingRunnable = null;
                    }
                } else {
                    Log.i(TAG, "Connection can't be established. Response code: " + billingResult.c());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is started here; the next executeServiceRequest starts one when d()
                // returns false.
                Log.i(TAG, "Disconnected from store.");
            }
        });
    }

    /**
     * Sends the same INAPP query as queryPurchasesAsync, with a callback that ignores the result.
     */
    private void queryPurchaseHistoryAsync() {
        final j_2 params =
                j_2.b()
                        .b(BillingClient.ProductType.INAPP)
                        .a();

        executeServiceRequest(() -> mBillingClient.h(params,
                (billingResult, purchases) -> {
                }));
    }

    private void queryPurchasesAsync() {
        executeServiceRequest(() -> mBillingClient.h(
                j_2.b()
                        .b(BillingClient.ProductType.INAPP)
                        .a(),
                        (billingResult, purchases) -> {
                    // An empty list ends here before the response code is checked.
                    if (purchases.isEmpty()) {
                        Log.i(TAG, "Cannot restore purchases. Empty list.");
                        return;
                    }

                    if (mBillingClient == null || billingResult.c() != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "Billing client was null or result code (" + billingResult.c() + ") was bad - quitting");
                        return;
                    }

                    // Re-deliver the purchases only if at least one of them is not known yet
                    if (mPurchases.size() > 0) {
                        // One purchase with an unknown a() value is enough to clear mPurchases and
                        // pass the whole list to onPurchasesUpdated, which verifies and re-adds
                        // each purchased entry; if every entry is known nothing is re-delivered.
                        // E.g. known {A}, store returns {A, B}: B is unknown, so A and B are both
                        // handled again, while tokens already in mTokensToBeConsumed are not
                        // consumed twice.
                        for (final Purchase purchase : purchases) {
                            boolean isFound = false;

                            for (final Purchase purchase1 : mPurchases) {
                                // A stored purchase whose a() is null never counts as a match.
                                if (purchase1.a() != null && purchase1.a().equals(purchase.a())) {
                                    isFound = true;
                                    break;
                                }
                            }

                            if (!isFound) {
                                Log.i(TAG, "Purchases were restored successfully.");
                                mPurchases.clear();
                                // A result built with response code OK lets restored purchases
                                // take the same path as new ones.
                                onPurchasesUpdated(c_2.d().d(BillingClient.BillingResponseCode.OK).a(), purchases);
                                break;
                            }
                        }
                    } else {
                        Log.i(TAG, "Purchases were restored successfully.");
                        mPurchases.clear();
                        onPurchasesUpdated(c_2.d().d(BillingClient.BillingResponseCode.OK).a(), purchases);
                    }
                }));
    }

    /**
     * On an OK result the token is looked up in mPurchases and native code gets PurchaseRestored
     * with the first c() entry, the receipt "b()|h()", a() or "android.promo" when a() is null,
     * and e(). Non-OK results are dropped without notice.
     */
    private void acknowledgePurchase(String token) {
        final b_2 acknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                Purchase purchase = null;

                for (final Purchase test: mPurchases) {
                    if (test.f().equals(token)) {
                        purchase = test;
                        break;
                    }
                }

                // No native call if the token is no longer in mPurchases, e.g. after
                // queryPurchasesAsync cleared the list.
                if (purchase != null) {
                    final String sku = (String) purchase.c().get(0);
                    final String inAppReceipt = purchase.b() + "|" + purchase.h();
                    final String transactionId = purchase.a() != null ? purchase.a() : "android.promo";
                    final long purchaseTime = purchase.e();

                    if (Backgammon.isAllocated())
                        Backgammon.getInstance().execute(() ->
                                Native.PurchaseRestored(
                                        NativeManager.Instance, sku, inAppReceipt, transactionId, purchaseTime));
                }
            }
        };

        executeServiceRequest(() -> {
            final a_2 acknowledgePurchaseParams = a_2
                            .b()
                            .b(token)
                            .a();

            mBillingClient.a(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        });
    }

    /**
     * Duplicate tokens are skipped before any request is made, and the token stays in the set even
     * when consumption fails, so it is not retried through this method.
     */
    public void consumeAsync(String purchaseToken) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);
        final C0.f_2 onConsumeListener = (billingResult, purchaseToken1) -> {
            if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                Purchase purchase = null;

                for (final Purchase test: mPurchases) {
                    if (test.f().equals(purchaseToken1)) {
                        purchase = test;
                        break;
                    }
                }

                if (purchase != null) {
                    final String sku = (String) purchase.c().get(0);
                    final String inAppReceipt = purchase.b() + "|" + purchase.h();
                    final String transactionId = purchase.a() != null ? purchase.a() : "android.promo";
                    final long purchaseTime = purchase.e();

                    if (Backgammon.isAllocated())
                        Backgammon.getInstance().execute(() ->
                                Native.Purchased(
                                        NativeManager.Instance, sku, inAppReceipt, transactionId, purchaseTime));
                }
            } else {
                // A failed consume is only shown as a toast; native code is not told.
                Toast.makeText(Utils.context, "Unavailable consume the purchase with a token "
                        + purchaseToken1, Toast.LENGTH_LONG).show();
            }
        };

        // The consume request is sent only if the token is still in mPurchases when the request
        // runs.
        executeServiceRequest(() -> {
            for (Purchase purchase: mPurchases) {
                if (purchase.f().equals(purchaseToken)) {
                    final C0.e_2 consumeParams =
                            C0.e_2.b()
                                    .b(purchaseToken)
                                    .a();
                    mBillingClient.b(consumeParams, onConsumeListener);
                    break;
                }
            }
        });
    }

    /**
     * The checks run inside the deferred request, so they see the state at that time. Unknown
     * SKUs, or calls before product details load, do nothing and report nothing to native code.
     * mPurchasingSku is set before launch so further calls are rejected until onPurchasesUpdated
     * clears it.
     */
    public void initiatePurchaseFlow(final String sku) {
        executeServiceRequest(() -> {
            if (mPurchasingSku == null && mProductDetails != null) {
                Log.i(TAG, "Launching in-app purchase flow." + sku);

                if (mProductDetails.containsKey(sku)) {
                    mPurchasingSku = mProductDetails.get(sku);

                    final com.android.billingclient.api.b_2 purchaseParams =
                            com.android.billingclient.api.b_2.a()
                                    .b(Collections.singletonList(com.android.billingclient.api.b_2.b_3.b()
                                            .b(mPurchasingSku)
                                            .a()))
                                    .a();
                    mBillingClient.e(Utils.context, purchaseParams);

                    if (Backgammon.isAllocated())
                        Backgammon.getInstance().execute(() ->
                                Native.ItemPurchasing(NativeManager.Instance));
                }
            }
        });
    }

    private void setupBillingAsync(List<String> skus) {
        executeServiceRequest(() -> {
            // Each SKU becomes one INAPP entry in a single details query.
            List<f_2.b_2> productList = new ArrayList<>();

            for (final String sku: skus) {
                productList.add(f_2.b_2.a()
                        .b(sku)
                        .c(BillingClient.ProductType.INAPP)
                        .a());
            }

            final f_2 queryProductDetailsParams =
                    f_2.a()
                            .b(productList)
                            .a();

            mBillingClient.g(queryProductDetailsParams, (billingResult, detailsList) -> {
                // Once details are loaded, later answers are ignored, so calling loadProducts
                // again does not change the stored products.
                if (mProductDetails != null)
                    return;

                if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                    mProductDetails = new HashMap<>();

                    String products = "";
                    for (final e_2 productDetails : (List<e_2>) detailsList.a()) {
                        Log.d(TAG, "Sku: " + productDetails.c()
                                + " price: " + productDetails.a().a());
                        // Products go to native code as "id;price#" pairs, e.g. two items give
                        // "coins;$0.99#gems;$1.99#".
                        products += productDetails.c() + ";" + productDetails.a().a().replace(' ',' ') + "#";
                        mProductDetails.put(productDetails.c(), productDetails);
                    }

                    if (Backgammon.isAllocated()) {
                        final String str = products;
                        Backgammon.getInstance().execute(() ->
                                Native.LoadedProducts(NativeManager.Instance, str));
                    }

                    Log.i(TAG, "Preparing of store has been completed.");

                    // Existing purchases are queried only after a successful details load, so
                    // restoring depends on setup succeeding.
                    queryPurchasesAsync();
                    queryPurchaseHistoryAsync();
                } else {
                    // A failed details query leaves mProductDetails null, so later purchase calls
                    // do nothing until a details query succeeds.
                    if (Backgammon.isAllocated()) {
                        Backgammon.getInstance().execute(() ->
                                Native.UnavailablePurchases(NativeManager.Instance));
                    }

                    Log.i(TAG, "Preparing has been failed. Response code: " + billingResult.c());
                }
            });
        });
    }

    /**
     * Both arguments are ";"-separated SKU lists and null becomes empty. E.g. "coins;gems" and
     * "noads" give [coins, gems, noads], consumables first. handlePurchase reads these arrays, so
     * this must run before any purchase is handled.
     */
    public void loadProducts(String consumables, String nonconsumables) {
        if (consumables == null)
            consumables = "";

        if (nonconsumables == null)
            nonconsumables = "";

        Log.i(TAG, "Preparing products...");

        consumableSkus = consumables.split(";");
        nonconsumableSkus = nonconsumables.split(";");

        String[] skus = Arrays.copyOf(consumableSkus, consumableSkus.length + nonconsumableSkus.length);
        System.arraycopy(nonconsumableSkus, 0, skus, consumableSkus.length, nonconsumableSkus.length);

        setupBillingAsync(Arrays.asList(skus));
    }

    /**
     * Re-checks purchases only when d() returns true and no flow is in progress; it never starts a
     * connection itself.
     */
    public void resume() {
        if (mBillingClient != null && mBillingClient.d() && mPurchasingSku == null)
            queryPurchasesAsync();
    }

    /**
     * Returning early avoids queuing a request while a flow runs; initiatePurchaseFlow checks the
     * same field again when its request runs.
     */
    public void purchase(String sku) {
        if (mPurchasingSku != null)
            return;

        initiatePurchaseFlow(sku);
    }
}
