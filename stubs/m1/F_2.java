// Stand-in for the Facebook SDK's LoginResult (see com.facebook.a_2).
package m1;

import com.facebook.a_2;

import java.util.Set;

public class F_2 {
    private final a_2 accessToken;
    private final Set<String> grantedPermissions;

    F_2(a_2 accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions;
    }

    /** getRecentlyGrantedPermissions */
    public Set<String> a() {
        return grantedPermissions;
    }

    @Override
    public String toString() {
        return "LoginResult{user=" + accessToken.n() + ", granted=" + grantedPermissions + "}";
    }
}
