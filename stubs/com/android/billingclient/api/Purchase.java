// Stand-in for Play Billing's purchase (see BillingClient), read from the purchase's JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** getOrderId */
    public String a() {
        return json.optString("orderId", null);
    }

    /** getOriginalJson */
    public String b() {
        return originalJson;
    }

    /** getProducts */
    public List<String> c() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++)
                products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** getPurchaseState: the JSON's purchaseState 0 is purchased, any other pending. */
    public int d() {
        // Play Billing instead treats only 4 as pending, and any other value, absent included, as
        // purchased.
        return json.optInt("purchaseState", 0) == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    /** getPurchaseTime */
    public long e() {
        return json.optLong("purchaseTime");
    }

    /** getPurchaseToken */
    public String f() {
        // Reads only purchaseToken; Play Billing's reads a token key first and falls back to
        // purchaseToken.
        return json.optString("purchaseToken");
    }

    /** getSignature */
    public String h() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
