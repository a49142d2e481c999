// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), a sign-in service that is
// not rebuilt here; its tasks and errors are Play services' own. The sign-in screen is the host's:
// its result carries the account (EXTRA_ACCOUNT) or nothing, a canceled sign-in.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Serializable here, where the SDK's account is Parcelable.
 */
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

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
