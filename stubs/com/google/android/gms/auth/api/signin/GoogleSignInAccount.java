// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, com.google.android.gms.tasks
// and j2, under the names the app's code uses), which is not served here. The sign-in screen is
// the host's: its result carries the account (EXTRA_ACCOUNT) or nothing, a canceled sign-in.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    private final String id;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    /** getId */
    public String h() {
        return id;
    }

    /** getDisplayName */
    public String d() {
        return displayName;
    }

    /** getEmail */
    public String e() {
        return email;
    }
}
