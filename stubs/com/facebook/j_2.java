// Stand-in for the Facebook SDK's GraphRequest (see a_2): the "me" request answers on the main
// thread with the signed-in account's fields; the email only with the email permission.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import m1.D_2;

public class j_2 {
    public interface GraphJSONObjectCallback {
        void a(JSONObject object, k_2 response);
    }

    private final a_2 token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private j_2(a_2 token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    /** newMeRequest */
    public static j_2 B(a_2 token, GraphJSONObjectCallback callback) {
        return new j_2(token, callback);
    }

    /** setParameters */
    public void H(Bundle params) {
        parameters = params;
    }

    /** executeAsync */
    public void l() {
        new Handler(Looper.getMainLooper()).post(() -> {
            D_2.Account account = D_2.account();
            if (token == null || token.o() || account == null || !account.userId.equals(token.n())) {
                callback.a(null, new k_2(null, "invalid access token"));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                for (String field : parameters.getString("fields", "id").split(",")) {
                    field = field.trim();
                    if (field.equals("id"))
                        me.put("id", account.userId);
                    else if (field.equals("name"))
                        me.put("name", account.name);
                    else if (field.equals("email") && token.getPermissions().contains("email"))
                        me.put("email", account.email);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.a(me, new k_2(me, null));
        });
    }
}
