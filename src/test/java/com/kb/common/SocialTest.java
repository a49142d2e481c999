/*
 * Tests the social logins that NativeManager starts for the core on Facebook, VK and Google, and
 * what the core hears back: SocialSetInfo with the network, id, name and email, and
 * SocialNetworkChanged with the network code ORed with a state flag. Facebook is driven through
 * LoginManager.setAccount and Google through a sign-in result. VK goes through its OAuth page in
 * the Browser activity, then a profile request that HTTPClient logs. VK's answers are fed back by
 * building the completed request by hand and passing it to HTTPClient.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Set;

public class SocialTest extends GameTestCase {
    /**
     * Network codes; SocialNetworkChanged ORs a state flag onto them.
     */
    private static final int FACEBOOK = SocialNetworkManager.SOCIAL_FACEBOOK;
    private static final int VK = SocialNetworkManager.SOCIAL_VK;
    private static final int GOOGLE = SocialNetworkManager.SOCIAL_GOOGLE_PLUS;
    private final NativeManager manager = NativeManager.Instance;

    @Override
    protected void beforeLaunch() {
        // Clears any account and token before the app starts, so no login carries over from
        // another test.
        LoginManager.setAccount(null, null, null, null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebookLogsInTheAccountWithItsEmailAndKeepsItsProfile() throws Exception {
        startCore();
        manager.socialLogin(FACEBOOK);
        idle();
        // With no account set, the login is reported as canceled.
        assertArrayEquals(new Object[] {FACEBOOK | SocialNetworkManager.ACCOUNT_CANCELED}, await("SocialNetworkChanged", 1).get(0).args);

        LoginManager.setAccount("1001", "Ann Lee", "ann@example.org", Set.of("public_profile", "email"));
        manager.socialLogin(FACEBOOK);
        idle();

        // The id, name and email come from the account.
        assertArrayEquals(new Object[] {FACEBOOK, "1001", "Ann Lee", "ann@example.org"}, await("SocialSetInfo", 1).get(0).args);
        assertArrayEquals(new Object[] {FACEBOOK | SocialNetworkManager.ACCOUNT_SIGNED_IN}, await("SocialNetworkChanged", 2).get(1).args);
        assertTrue(manager.socialIsLoggedIn(FACEBOOK));

        // With a live token the stored profile is sent again, without asking Facebook.
        LoginManager.setAccount("1001", "Ann Renamed", "ann@example.org", Set.of("public_profile", "email"));
        manager.socialLogin(FACEBOOK);
        assertArrayEquals(new Object[] {FACEBOOK, "1001", "Ann Lee", "ann@example.org"}, await("SocialSetInfo", 2).get(1).args);

        manager.socialLogout(FACEBOOK);
        // Logging out clears the session at once.
        assertFalse(manager.socialIsLoggedIn(FACEBOOK));
    }

    @Test
    public void facebookWithoutTheEmailPermissionFails() throws Exception {
        startCore();
        // The account grants public_profile but not email.
        LoginManager.setAccount("1002", "Bo Chan", "bo@example.org", Set.of("public_profile"));

        manager.socialLogin(FACEBOOK);
        idle();

        assertArrayEquals(new Object[] {FACEBOOK | SocialNetworkManager.ACCOUNT_FAILED}, await("SocialNetworkChanged", 1).get(0).args);
        assertFalse(manager.socialIsLoggedIn(FACEBOOK));
    }

    @Test
    public void vkLogsInThroughItsOAuthPageAndSendsTheProfile() throws Exception {
        startCore();
        manager.socialLogin(VK);
        // For VK, socialLogin starts the Browser activity with the VK auth type.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.TYPE_AUTH_VK, page.getIntExtra("type", -1));

        // The started intent is built into a Browser activity by hand, since Robolectric does not
        // launch started activities itself.
        Browser browser = Robolectric.buildActivity(Browser.class, page).setup().get();
        WebView webView = (WebView) shadowOf(browser).getContentView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize"));
        // Plays the OAuth redirect: the page reads access_token and user_id from the fragment,
        // closes and asks VK for the profile.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://oauth.vk.com/blank.html#access_token=tok123&expires_in=86400&user_id=42");

        assertTrue(browser.isFinishing());
        assertTrue(manager.socialIsLoggedIn(VK));
        // The URL holds the token and user id from the redirect; requested finds it in the
        // HTTPClient log.
        assertTrue(requested("https://api.vk.com/method/users.get?user_id=42&fields=photo_max_orig,city&v=5.131&access_token=tok123"));

        // The VK API is not reachable here: its answer is fed through HTTPClient.
        HTTPClient.getInstance().requestCompleted(vkAnswer("{\"response\":[{\"id\":42,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\"}]}"));

        // VK gives no email, so the last argument is null; the name joins the first and last
        // names.
        assertArrayEquals(new Object[] {VK, "42", "Ivan Petrov", null}, await("SocialSetInfo", 1).get(0).args);
        assertArrayEquals(new Object[] {VK | SocialNetworkManager.ACCOUNT_SIGNED_IN}, await("SocialNetworkChanged", 1).get(0).args);
    }

    @Test
    public void aRefusedVkLoginClosesThePageAndIsCanceled() throws Exception {
        startCore();
        manager.socialLogin(VK);
        Browser browser = Robolectric.buildActivity(Browser.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) shadowOf(browser).getContentView();

        // The fragment carries an error instead of a token.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied");

        assertTrue(browser.isFinishing());
        // A denial counts as canceled, not failed.
        assertArrayEquals(new Object[] {VK | SocialNetworkManager.ACCOUNT_CANCELED}, await("SocialNetworkChanged", 1).get(0).args);
        assertFalse(manager.socialIsLoggedIn(VK));
    }

    @Test
    public void vkWithAStoredTokenAsksForTheProfileAndAnExpiredTokenLogsInAgain() throws Exception {
        startCore();
        SocialNetworkManager.VKNetwork vk = (SocialNetworkManager.VKNetwork) SocialNetworkManager.getInstance().GetNetwork(VK);
        // Stores a token and user id as a finished login would, then clears the log so requested
        // sees only the new request.
        vk.loginSuccessfully("tok123", "42");
        ShadowLog.clear();
        // Kept to show that socialLogin starts no new page while a token is stored.
        Intent lastStarted = shadowOf(activity).peekNextStartedActivity();

        manager.socialLogin(VK);

        // With a stored token, login asks straight for the profile.
        assertTrue(requested("https://api.vk.com/method/users.get?user_id=42"));
        assertSame(lastStarted, shadowOf(activity).peekNextStartedActivity());

        // An authorization error drops the stored token and opens the OAuth page again.
        HTTPClient.getInstance().requestCompleted(vkAnswer("{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}"));

        assertFalse(manager.socialIsLoggedIn(VK));
        assertEquals(Browser.TYPE_AUTH_VK, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void aVkTransportErrorFailsAndForgetsTheToken() throws Exception {
        startCore();
        SocialNetworkManager.VKNetwork vk = (SocialNetworkManager.VKNetwork) SocialNetworkManager.getInstance().GetNetwork(VK);
        vk.loginSuccessfully("tok123", "42");

        // A transport failure with status 502 and no body.
        HTTPClient.getInstance().requestFailed(vkAnswer(null), 502);

        assertArrayEquals(new Object[] {VK | SocialNetworkManager.ACCOUNT_FAILED}, await("SocialNetworkChanged", 1).get(0).args);
        // The stored token is cleared to an empty string.
        assertEquals("", vk.getValueForKey("vk_access_token"));
        assertFalse(manager.socialIsLoggedIn(VK));
    }

    @Test
    public void googleSignsInWithTheAccountOfItsResult() throws Exception {
        startCore();

        manager.socialLogin(GOOGLE);
        // Google sign-in starts an activity for result with REQUEST_SIGN_IN, and the test answers
        // it through the shadow.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SocialNetworkManager.REQUEST_SIGN_IN, signIn.requestCode);
        // For Google a canceled result is reported as a failure, not as canceled.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertArrayEquals(new Object[] {GOOGLE | SocialNetworkManager.ACCOUNT_FAILED}, await("SocialNetworkChanged", 1).get(0).args);

        manager.socialLogin(GOOGLE);
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The account travels under EXTRA_ACCOUNT; its id, name and email reach SocialSetInfo.
        Intent result = new Intent().putExtra(GoogleSignInAccount.EXTRA_ACCOUNT, new GoogleSignInAccount("g-77", "Kim Park", "kim@example.org"));
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);

        assertArrayEquals(new Object[] {GOOGLE, "g-77", "Kim Park", "kim@example.org"}, await("SocialSetInfo", 1).get(0).args);
        assertArrayEquals(new Object[] {GOOGLE | SocialNetworkManager.ACCOUNT_SIGNED_IN}, await("SocialNetworkChanged", 2).get(1).args);
        assertTrue(manager.socialIsLoggedIn(GOOGLE));

        manager.socialLogout(GOOGLE);
        assertFalse(manager.socialIsLoggedIn(GOOGLE));
    }

    /**
     * Looks in the HTTPClient log tag for a message containing the URL.
     */
    private static boolean requested(String url) {
        return ShadowLog.getLogsForTag("HTTPClient").stream().anyMatch(log -> log.msg.contains(url));
    }

    /** The VK profile request as its answer comes back. */
    private static HTTPClient.BaseRequest vkAnswer(String body) {
        // run is empty because the request is never sent; only its fields matter to the callback.
        HTTPClient.BaseRequest request = new HTTPClient.BaseRequest() {
            @Override
            public void run() {
            }
        };
        request.url = "https://api.vk.com/method/users.get?user_id=42&fields=photo_max_orig,city&v=5.131&access_token=tok123";
        // The callback is the VK network, so requestCompleted and requestFailed hand the answer to
        // it.
        request.callback = (SocialNetworkManager.VKNetwork) SocialNetworkManager.getInstance().GetNetwork(VK);
        // A null body leaves no response data, as in a transport failure.
        if (body != null) {
            request.responseData = body.getBytes(StandardCharsets.UTF_8);
            request.responseLength = request.responseData.length;
        }
        return request;
    }
}
