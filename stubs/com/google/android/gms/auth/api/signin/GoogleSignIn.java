// Stand-in for Google Sign-In's GoogleSignIn (see GoogleSignInAccount): remembers the account of
// the last sign-in until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    /** The status of a canceled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastAccount;

    /**
     * Context and options are ignored; every call returns a new client.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The account lives only in a static field, not in the stored state that Google Sign-In reads.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(GoogleSignInAccount.EXTRA_ACCOUNT);
        if (account == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        lastAccount = account;
        return Tasks.forResult(account);
    }
}
