/*
 * Keeps one object per supported social network, keyed by network id, and routes sign-in,
 * sign-out, login-state queries and activity results to it. Each network subclass signs in its own
 * way, then reports back through shared base methods that push the user's id, name and email, plus
 * a combined network and state code, to Native. Login state lives partly in SDK state (the
 * Facebook access token and the last Google account) and partly in activity preferences (the VK
 * token and user id). Network objects are built in the manager's constructor, and their
 * constructors read Utils.context.
 */
package com.kb.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkManager {

    // Account state flags, combined with the network type when reported to native code
    public static final int ACCOUNT_SIGNED_IN = 0x08;
    /**
     * Each state is its own bit above the low three bits, so OR-ing it with a network id of 1 to 4
     * keeps both readable. For example, Facebook signed in is 1 | 0x08 = 9, and VK canceled is 2 |
     * 0x40 = 66.
     */
    public static final int ACCOUNT_SIGNED_OUT = 0x10;
    public static final int ACCOUNT_FAILED = 0x20;
    public static final int ACCOUNT_CANCELED = 0x40;
    public static final int ACCOUNT_TIME_OUT = 0x80;

    /**
     * Network ids are both map keys and the low bits of the code sent to native code.
     * SOCIAL_TWITTER has no network object, so every lookup with it finds nothing.
     */
    public static final int SOCIAL_FACEBOOK = 1;
    public static final int SOCIAL_VK = 2;
    public static final int SOCIAL_TWITTER = 3;
    public static final int SOCIAL_GOOGLE_PLUS = 4;

    /**
     * Request code for the Google sign-in activity; GooglePlusNetwork claims any activity result
     * that carries it.
     */
    public static final int REQUEST_SIGN_IN = 5000;

    private static final String TAG = "SocialNetworkManager";

    /**
     * Filled once in the constructor and emptied by Dispose; after that, every per-network call
     * does nothing or returns null or false.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, BaseSocialNetwork> Networks = new HashMap<>();
    /**
     * Lazily created; disposeInstance drops it, so the next getInstance builds fresh network
     * objects.
     */
    private static SocialNetworkManager _instance = null;

    public static void disposeInstance() {
        if (_instance != null) {
            _instance.Dispose();
            _instance = null;
        }
    }

    public static SocialNetworkManager getInstance() {
        if (_instance == null)
            _instance = new SocialNetworkManager();

        return _instance;
    }


    /**
     * The Google and VK constructors restore earlier login state, and the Facebook one registers
     * its SDK login callback.
     */
    public SocialNetworkManager() {
        Networks.put(SOCIAL_FACEBOOK, new FacebookNetwork(SOCIAL_FACEBOOK));
        Networks.put(SOCIAL_VK, new VKNetwork(SOCIAL_VK));
        Networks.put(SOCIAL_GOOGLE_PLUS, new GooglePlusNetwork(SOCIAL_GOOGLE_PLUS));
    }

    /**
     * Only the Facebook network releases anything in dispose; the map is then emptied.
     */
    public void Dispose() {
        for (BaseSocialNetwork network : Networks.values()) {
            network.dispose();
        }
        Networks.clear();
    }

    /**
     * Unknown ids, including SOCIAL_TWITTER, give null here and false from IsLoggedIn rather than
     * throwing.
     */
    public BaseSocialNetwork GetNetwork(int networkId) {
        if (Networks.containsKey(networkId)) {
            return Networks.get(networkId);
        }
        return null;
    }

    public boolean IsLoggedIn(int networkId) {
        if (Networks.containsKey(networkId)) {
            return Networks.get(networkId).isLogged();

        }
        return false;
    }

    /**
     * Only starts the flow; the outcome arrives later through the BaseSocialNetwork report
     * methods, not as a return value.
     */
    public void Login(int networkId) {
        if (Networks.containsKey(networkId)) {
            Networks.get(networkId).login();
        }
    }

    public void Logout(int networkId) {
        if (Networks.containsKey(networkId)) {
            Networks.get(networkId).logout();
        }
    }


    /**
     * Offers the result to each network in HashMap order and stops at the first that claims it.
     * Facebook forwards to its SDK but returns false, so it never stops the loop. Google returns
     * true only for REQUEST_SIGN_IN, after which networks later in the order are skipped. Returns
     * false when no network claims the result.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        for (BaseSocialNetwork network : Networks.values()) {
            if (network.activityResult(requestCode, resultCode, data))
                return true;
        }
        return false;
    }

    /**
     * Inner, non-static class, so each instance belongs to a manager. Subclasses run their own
     * login flow and report through onLoginFailed, onLoginCanceled, onLoggedSuccessfully or
     * onRequestedProfile.
     */
    abstract public class BaseSocialNetwork {

        /**
         * Network id, OR-ed with a state flag in every native notification.
         */
        public int type;
        /**
         * Only VKNetwork reads or writes it; empty means no token.
         */
        public String accessToken = "";

        abstract public void dispose();


        abstract public void login();

        /**
         * Logs out first so the network reads as not logged in, then posts type | ACCOUNT_FAILED.
         * Nothing is sent unless Backgammon reports it is allocated.
         */
        protected void onLoginFailed() {
            logout();
            if (Backgammon.isAllocated()) {
                Backgammon.getInstance().execute(() -> Native.SocialNetworkChanged(NativeManager.Instance, type | ACCOUNT_FAILED));
            }
        }

        protected void onLoginCanceled() {
            if (Backgammon.isAllocated()) {
                Backgammon.getInstance().execute(() -> Native.SocialNetworkChanged(NativeManager.Instance, type | ACCOUNT_CANCELED));
            }
        }

        /**
         * The final signed-in report comes from onRequestedProfile, so a network whose
         * requestProfile is empty must call onRequestedProfile itself, as the Google one does.
         */
        protected void onLoggedSuccessfully() {
            requestProfile();
        }

        /**
         * Sets the profile before sending the SIGNED_IN code within one executed task, so native
         * code gets the info first. Email may be null, and VK always passes null.
         */
        protected void onRequestedProfile(String userId, String name, String email) {
            if (Backgammon.isAllocated()) {
                Backgammon.getInstance().execute(() -> {
                    Native.SocialSetInfo(NativeManager.Instance, type, userId, name, email);
                    Native.SocialNetworkChanged(NativeManager.Instance, type | ACCOUNT_SIGNED_IN);
                });
            }
        }

        abstract public void logout();

        abstract public boolean isLogged();

        abstract public void requestProfile();

        /**
         * Returns an empty string for a missing key, a null or empty key, or no context, so
         * callers test length rather than null.
         */
        public String getValueForKey(String key) {
            if (Utils.context != null && key != null && key.length() > 0) {
                SharedPreferences prefs = Utils.context.getPreferences(Context.MODE_PRIVATE);
                if (prefs != null)
                    return prefs.getString(key, "");
            }
            return "";
        }

        /**
         * Unlike the getter, this assumes Utils.context is set; commit writes synchronously.
         */
        protected void setValueForKey(String key, String value) {
            // save user data
            SharedPreferences.Editor prefsPrivateEditor = Utils.context.getPreferences(Context.MODE_PRIVATE).edit();
            prefsPrivateEditor.putString(key, value);
            prefsPrivateEditor.commit();
        }

        public BaseSocialNetwork(int networkType) {
            type = networkType;
        }


        /**
         * Default: claims no activity result.
         */
        public boolean activityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }


    }


    /**
     * Login state comes from the SDK's current access token. Name and email are cached in a
     * separate preferences file, so a repeat login can report without a Graph request.
     */
    public class FacebookNetwork extends BaseSocialNetwork {

        private CallbackManager callbackManager;
        public final String FACEBOOK_KEY = "facebook_api";

        @Override
        public boolean activityResult(int requestCode, int resultCode, Intent data) {
            // The SDK delivers the LoginManager callback registered in the constructor only when
            // results are forwarded here. Returning false lets other networks still see the
            // result.
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return false;
        }

        @Override
        public void dispose() {
            // Detaches the login callback registered in the constructor.
            LoginManager.getInstance().unregisterCallback(callbackManager);
            callbackManager = null;
        }

        @Override
        public void login() {
            // With an unexpired token, reports from cached values instead of calling the Graph
            // API. The fallbacks are "Unnamed" and the string "null" when nothing was cached.
            if (isLogged()) {
                String name = Utils.context.getSharedPreferences(FACEBOOK_KEY, Context.MODE_PRIVATE).getString("facebook_name", "Unnamed");
                String email = Utils.context.getSharedPreferences(FACEBOOK_KEY, Context.MODE_PRIVATE).getString("facebook_email", "null");
                onRequestedProfile(AccessToken.getCurrentAccessToken().getUserId(), name, email);
            } else {
                // Asks only for the email permission; the outcome reaches the callback registered
                // in the constructor.
                LoginManager.getInstance().logIn(Utils.context, Arrays.asList("email"));
            }
        }


        /**
         * Leads to requestProfile through onLoggedSuccessfully.
         */
        public void loginSuccessfully() {
            Log.i(TAG, "Facebook login successfully.");
            onLoggedSuccessfully();
        }

        @Override
        public void logout() {
            // Clears the SDK session only; the cached name and email stay in preferences.
            LoginManager.getInstance().logOut();
            Log.i(TAG, "Facebook logout");
        }

        @Override
        public void requestProfile() {
            Bundle params = new Bundle();
            // Limits the me request to these fields.
            params.putString("fields", "id, name, email");

            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                Log.i("MOB", "Facebook profile request is completed. Result " + response.toString());
                // A Graph error counts as a failed login, which also logs out. A missing name or
                // email throws JSONException, which is only logged, so no state is reported.
                if (response.getError() != null)
                    onLoginFailed();
                else {
                    try {
                        String name = object.getString("name");
                        String email = object.getString("email");
                        Log.i("MOB", "User " + name + " with email " + email);

                        // Caches the profile for the next login() that finds a valid token.
                        Utils.context.getSharedPreferences(FACEBOOK_KEY, Context.MODE_PRIVATE).edit().putString("facebook_name", name).commit();
                        Utils.context.getSharedPreferences(FACEBOOK_KEY, Context.MODE_PRIVATE).edit().putString("facebook_email", email).commit();

                        onRequestedProfile(AccessToken.getCurrentAccessToken().getUserId(), name, email);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON exception: " + e.getLocalizedMessage());
                    }
                }
            });
            request.setParameters(params);
            request.executeAsync();
        }

        @Override
        public boolean isLogged() {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A null token means no current session.
            return accessToken != null && !accessToken.isExpired();
        }

        public FacebookNetwork(int networkType) {
            super(networkType);

            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult result) {
                    Log.i("MOB", "Facebook login successfully. Result " + result.toString());
                    // Without the email permission, the login is reported as failed and the
                    // session is logged out.
                    if (result.getRecentlyGrantedPermissions().contains("email"))
                        requestProfile();
                    else
                        onLoginFailed();
                }

                @Override
                public void onCancel() {
                    onLoginCanceled();
                }

                @Override
                public void onError(FacebookException error) {
                    onLoginFailed();
                }
            });

        }

    }

    /**
     * Login state is the logged flag, set from the last signed-in account at construction and on
     * each successful sign-in result. The profile comes from the account itself, so requestProfile
     * is empty.
     */
    public class GooglePlusNetwork extends BaseSocialNetwork {

        public boolean logged = false;
        GoogleSignInClient client;

        @Override
        public boolean activityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == REQUEST_SIGN_IN) {
                // getResult with ApiException.class throws a sign-in failure as ApiException,
                // which is reported as a failed login. Either way, the request code is claimed.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    handleSignInResult(account);
                } catch (ApiException e) {
                    Log.w(TAG, "[SocialNetworkManager] signInResult:failed code=" + e.getStatusCode());
                    onLoginFailed();
                }
                return true;
            }
            return false;
        }

        @Override
        public void dispose() {

        }

        @Override
        public void login() {
            Intent signInIntent = client.getSignInIntent();
            Utils.context.startActivityForResult(signInIntent, SocialNetworkManager.REQUEST_SIGN_IN);
        }

        @Override
        public void logout() {
            // Skips signOut when not flagged as logged in, so the logout inside onLoginFailed does
            // nothing here before a sign-in.
            if (!logged)
                return;
            logged = false;
            client.signOut();
            Log.i(TAG, "GooglePlus logout");
        }

        @Override
        public boolean isLogged() {
            return logged;
        }

        @Override
        public void requestProfile() {
        }

        /**
         * Marks the network logged and reports the profile directly, bypassing
         * onLoggedSuccessfully and requestProfile.
         */
        private void handleSignInResult(GoogleSignInAccount account) {
            logged = true;
            Log.i(TAG, "GooglePlus login successfully.");
            onRequestedProfile(account.getId(), account.getDisplayName(), account.getEmail());
        }

        public GooglePlusNetwork(int networkType) {
            super(networkType);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                    requestEmail().
                    build();

            client = GoogleSignIn.getClient(Utils.context, gso);
            // An earlier sign-in counts as logged, but no profile is reported until login runs
            // again.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Utils.context);
            if (account != null) {
                logged = true;
                Log.i(TAG, "Google Plus Caches already loaded.");
            }
        }
    }

    /**
     * Token and user id persist in activity preferences under vk_access_token and vk_user_id.
     * login reuses them or opens the Browser activity for OAuth, and the profile is fetched with
     * HTTPClient, which answers through responseAccepted.
     */
    public class VKNetwork extends BaseSocialNetwork implements HTTPResponseDelegate {

        public String userId = "";
        public boolean logged = false;

        @Override
        public void dispose() {

        }

        @Override
        public void login() {
            String token = getValueForKey("vk_access_token");
            String user = getValueForKey("vk_user_id");
            // A saved token longer than 2 characters plus a non-empty user id skips the browser.
            // Otherwise the Browser activity is opened with the authorize URL and TYPE_AUTH_VK.
            if (token != null && token.length() > 2 && user != null && user.length() > 0) {
                loginSuccessfully(token, user);
            } else {
                String url = "https://oauth.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID&scope=&redirect_uri=https://oauth.vk.com/blank.html&display=popup&v=5.131&response_type=token&revoke=1&sdk_version=1.0.8.6";
                Intent intent = new Intent(Utils.context, Browser.class);
                intent.putExtra("url", url);
                intent.putExtra("type", Browser.TYPE_AUTH_VK);
                Utils.context.startActivity(intent);
            }
        }

        @Override
        public void logout() {

            // Clears both memory and preferences, so the next login() or constructor finds nothing
            // saved and goes to the browser.
            accessToken = "";
            setValueForKey("vk_access_token", accessToken);
            setValueForKey("vk_user_id", "");

            logged = false;
            Log.i(TAG, "VK logout");
        }

        @Override
        public boolean isLogged() {
            return logged;
        }

        /**
         * Saves before reporting so a restart restores the session, then requestProfile runs
         * through onLoggedSuccessfully.
         */
        public void loginSuccessfully(String token, String user) {
            accessToken = token;
            userId = user;

            setValueForKey("vk_access_token", accessToken);
            setValueForKey("vk_user_id", userId);

            logged = true;
            Log.i(TAG, "VK login successfully.");
            onLoggedSuccessfully();
        }

        @Override
        public void requestProfile() {
            // Without a user id, no request is made and nothing is reported.
            if (userId == null || userId.length() == 0)
                return;

            String url = "https://api.vk.com/method/users.get?user_id=" + userId +
                    "&fields=photo_max_orig,city&v=5.131&access_token=" + accessToken;
            // The token and user id go into the query string; the answer comes back to
            // responseAccepted on this object.
            HTTPClient.getInstance().getPolicy(url, null, null, this, false);
        }

        @Override
        public void responseAccepted(HTTPClient.BaseRequest baseRequest, int errorCode) {
            // A positive error code counts as a failed login and clears the saved token. An empty
            // body is then ignored without any report.
            if (errorCode > 0) {
                onLoginFailed();
                return;
            }
            byte[] responseData = baseRequest.responseData;

            if (responseData == null || baseRequest.responseLength == 0)
                return;

            try {
                String responseString;
                responseString = new String(responseData, "UTF-8");
                JSONObject responseJSON = new JSONObject(responseString);

                if (responseJSON.has("error")) {
                    JSONObject error = responseJSON.getJSONObject("error");
                    int error_code = error.getInt("error_code");
                    // 5: the stored access token is no longer valid
                    if (error_code == 5) {
                        Log.e(TAG, "Invalid OAuth 2.0 Access Token");
                        // Clearing the stale token makes login() find nothing saved, so it opens
                        // the browser again. Other error codes are dropped.
                        logout();
                        login();
                    }
                } else if (baseRequest.url.startsWith("https://api.vk.com/method/users.get")) {
                    // Only users.get responses carry the profile. The first entry's first and last
                    // names are joined with a space, so "Ann" and "Lee" give "Ann Lee".
                    JSONArray response = responseJSON.getJSONArray("response");

                    if (response != null && response.length() > 0) {

                        JSONObject user = (JSONObject) response.get(0);
                        String name = user.getString("first_name") + " " + user.getString("last_name");

                        // No email comes from this request, so null is passed.
                        onRequestedProfile(userId, name, null);

                    }
                }


            } catch (JSONException e) {
                // Parse errors are only logged; nothing is reported to native code.
                Log.e(TAG, "JSON exception: " + e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Encoding exception: " + e.getLocalizedMessage());
            }

        }

        /**
         * Restores the saved session with the same checks as login(), without reporting anything.
         */
        public VKNetwork(int networkType) {
            super(networkType);

            String token = getValueForKey("vk_access_token");
            String user = getValueForKey("vk_user_id");
            if (token != null && token.length() > 2 && user != null && user.length() > 0) {
                accessToken = token;
                userId = user;
                logged = true;
            }

        }
    }

}
