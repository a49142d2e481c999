// Stand-in for Google Sign-In's GoogleSignInClient (see GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class b_2 {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** getSignInIntent */
    public Intent s() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** signOut */
    public void u() {
        a_2.lastAccount = null;
    }
}
