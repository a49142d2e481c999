// Stand-in for Google Sign-In's GoogleSignInClient (see GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Google Sign-In's signOut returns a Task; this one returns nothing.
     */
    public void signOut() {
        GoogleSignIn.lastAccount = null;
    }
}
