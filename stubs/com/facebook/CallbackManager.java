// Stand-in for the Facebook SDK's CallbackManager (see AccessToken): holds the login callback;
// the stand-in's login answers without an activity, so no result is ever pending.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public FacebookCallback<LoginResult> callback;

    /** True when the result was a login's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
