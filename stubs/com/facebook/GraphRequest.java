// Stand-in for the Facebook SDK's GraphRequest (see AccessToken): the "me" request answers on the
// main thread with the signed-in account's fields; the email only with the email permission.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle params) {
        parameters = params;
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns the running task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoginManager.Account account = LoginManager.account();
            if (token == null || token.isExpired() || account == null || !account.userId.equals(token.getUserId())) {
                callback.onCompleted(null, new GraphResponse(null, "invalid access token"));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                // Without a fields parameter only the id is answered, while the Graph API's me
                // answers id and name.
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
            callback.onCompleted(me, new GraphResponse(me, null));
        });
    }
}
