// Stand-in for the Facebook SDK's LoginResult (see com.facebook.AccessToken).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> grantedPermissions;

    LoginResult(AccessToken accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return grantedPermissions;
    }

    @Override
    public String toString() {
        return "LoginResult{user=" + accessToken.getUserId() + ", granted=" + grantedPermissions + "}";
    }
}
