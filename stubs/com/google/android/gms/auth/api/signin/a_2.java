// Stand-in for Google Sign-In's GoogleSignIn (see GoogleSignInAccount): remembers the account of
// the last sign-in until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class a_2 {
    /** The status of a canceled sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastAccount;

    /** getClient */
    public static b_2 a(Context context, GoogleSignInOptions options) {
        return new b_2();
    }

    /** getLastSignedInAccount */
    public static GoogleSignInAccount c(Context context) {
        return lastAccount;
    }

    /** getSignedInAccountFromIntent */
    public static Task<GoogleSignInAccount> d(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(GoogleSignInAccount.EXTRA_ACCOUNT);
        if (account == null)
            return Task.failed(new j2.b_2(SIGN_IN_CANCELLED));
        lastAccount = account;
        return Task.done(account);
    }
}
