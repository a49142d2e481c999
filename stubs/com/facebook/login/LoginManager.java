// Stand-in for the Facebook SDK's LoginManager (see com.facebook.AccessToken): logs in the account
// a test's own call set, granting the permissions asked for that the account allows; with no
// account the login is canceled. Results reach the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static class Account {
        public final String userId;
        public final String name;
        public final String email;
        final Set<String> allowedPermissions;

        Account(String userId, String name, String email, Set<String> allowedPermissions) {
            this.userId = userId;
            this.name = name;
            this.email = email;
            this.allowedPermissions = allowedPermissions;
        }
    }

    private static final LoginManager instance = new LoginManager();
    private static Account account;
    private CallbackManager callbackManager;

    /** A test's own call: the account that signs in, and the permissions it grants. */
    public static void setAccount(String userId, String name, String email, Set<String> allowedPermissions) {
        account = userId == null ? null : new Account(userId, name, email, allowedPermissions);
    }

    public static Account account() {
        return account;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.callback = callback;
        callbackManager = manager;
    }

    public void unregisterCallback(CallbackManager manager) {
        manager.callback = null;
        if (callbackManager == manager)
            callbackManager = null;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        // No login screen opens and the activity goes unused. The SDK would deliver its result
        // through CallbackManager.onActivityResult instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callbackManager == null || callbackManager.callback == null)
                return;
            if (account == null) {
                callbackManager.callback.onCancel();
                return;
            }
            Set<String> granted = new HashSet<>(permissions);
            granted.retainAll(account.allowedPermissions);
            AccessToken token = new AccessToken(account.userId, granted);
            AccessToken.setCurrentAccessToken(token);
            callbackManager.callback.onSuccess(new LoginResult(token, granted));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
