// Stand-in for Google Play Billing (com.android.billingclient.api and the listener package C0,
// under the names the app's code uses), which is not served under those names: a store that
// answers on the main thread. It connects, answers product queries from a catalogue that only a
// test's own call fills (addProduct), and answers every purchase unpaid (USER_CANCELED) unless a
// test's own call set one (setNextPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import C0.a_2;
import C0.d_2;
import C0.g_2;
import C0.h_2;
import C0.i_2;
import C0.j_2;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private i_2 listener;

        /** Enables pending purchases. */
        public Builder c(com.android.billingclient.api.d_2 params) {
            // Ignored here. Play Billing's build throws unless pending purchases are enabled.
            return this;
        }

        /** Enables the client to reconnect by itself. */
        public Builder b() {
            return this;
        }

        /** The listener of purchase results. */
        public Builder d(i_2 purchasesUpdatedListener) {
            listener = purchasesUpdatedListener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    // The store: what a test's own calls put in it.
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextPurchase;
    private static int connectionResponse = BillingResponseCode.OK;
    private static int queryResponse = BillingResponseCode.OK;

    public static void addProduct(String productId, String formattedPrice) {
        catalogue.put(productId, formattedPrice);
    }

    /** The next purchase flow ends paid with this purchase, which the store then owns. */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** The response code of the connection's setup and of the product queries. */
    public static void setResponses(int connection, int query) {
        connectionResponse = connection;
        queryResponse = query;
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        nextPurchase = null;
        connectionResponse = BillingResponseCode.OK;
        queryResponse = BillingResponseCode.OK;
    }

    private final i_2 purchasesUpdatedListener;
    /**
     * No call here checks ready. Play Billing answers SERVICE_DISCONNECTED when not connected.
     */
    private boolean ready;

    private BillingClient(i_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** newBuilder */
    public static Builder f(Context context) {
        return new Builder();
    }

    /** isReady */
    public boolean d() {
        return ready;
    }

    /** endConnection */
    public void c() {
        ready = false;
    }

    /** startConnection */
    public void i(d_2 listener) {
        post(() -> {
            ready = connectionResponse == BillingResponseCode.OK;
            listener.onBillingSetupFinished(result(connectionResponse));
        });
    }

    /** queryProductDetailsAsync: the catalogue's products among those asked for. */
    public void g(f_2 params, g_2 listener) {
        post(() -> {
            List<e_2> details = new ArrayList<>();
            if (queryResponse == BillingResponseCode.OK) {
                for (f_2.b_2 product : params.products) {
                    if (catalogue.containsKey(product.productId))
                        details.add(new e_2(product.productId, catalogue.get(product.productId)));
                }
            }
            listener.a(result(queryResponse), new com.android.billingclient.api.g_2(details));
        });
    }

    /** queryPurchasesAsync: the purchases the store owns. */
    public void h(j_2 params, h_2 listener) {
        // The product type is ignored, and every owned purchase is answered.
        post(() -> listener.a(result(BillingResponseCode.OK), new ArrayList<>(owned)));
    }

    /** launchBillingFlow */
    public c_2 e(Activity activity, b_2 params) {
        post(() -> {
            if (nextPurchase != null) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(nextPurchase);
                owned.add(nextPurchase);
                nextPurchase = null;
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        // Always OK here, even when not connected.
        return result(BillingResponseCode.OK);
    }

    /** acknowledgePurchase */
    public void a(a_2 params, C0.b_2 listener) {
        post(() -> listener.a(result(BillingResponseCode.OK)));
    }

    /** consumeAsync: a consumed purchase is no longer owned. */
    public void b(C0.e_2 params, C0.f_2 listener) {
        post(() -> {
            owned.removeIf(purchase -> purchase.f().equals(params.purchaseToken));
            listener.a(result(BillingResponseCode.OK), params.purchaseToken);
        });
    }

    private static c_2 result(int responseCode) {
        return c_2.d().d(responseCode).a();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
