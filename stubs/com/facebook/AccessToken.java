// Stand-in for the Facebook SDK's AccessToken (com.facebook and com.facebook.login), a sign-in
// service that is not rebuilt here. Sign-in needs an account that only a test's own call sets
// (LoginManager.setAccount); without one, login answers cancel.
package com.facebook;

import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    /** The stand-in's tokens don't run out. */
    public boolean isExpired() {
        return false;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
