// Stand-in for the Facebook SDK's AccessToken (com.facebook, m1 and I0, under the names the app's
// code uses), which is not served here. Sign-in needs an account that only a test's own call sets
// (m1.D_2.setAccount); without one, login answers cancel.
package com.facebook;

import java.util.Set;

public class a_2 {
    private static a_2 current;

    private final String userId;
    private final Set<String> permissions;

    public a_2(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }

    /** getCurrentAccessToken */
    public static a_2 d() {
        return current;
    }

    /** setCurrentAccessToken */
    public static void setCurrent(a_2 token) {
        current = token;
    }

    /** getUserId */
    public String n() {
        return userId;
    }

    /** isExpired: the stand-in's tokens don't run out. */
    public boolean o() {
        return false;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
