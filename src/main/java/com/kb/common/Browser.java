package com.kb.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra in a WebView. For TYPE_AUTH_VK it waits for the OAuth redirect
 * and hands its token and user id to the VK network.
 */
public class Browser extends Activity {
    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_MOBPAY = 1;
    public static final int TYPE_AUTH_VK = 2;

    /**
     * Only URLs starting with this are intercepted, and only for TYPE_AUTH_VK.
     */
    private static final String VK_REDIRECT = "https://oauth.vk.com/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int type = getIntent().getIntExtra("type", TYPE_UNDEFINED);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the blank redirect page; every
                // other URL loads in place.
                if (type == TYPE_AUTH_VK && url.startsWith(VK_REDIRECT)) {
                    onVKRedirect(url);
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * The redirect carries "access_token=...&expires_in=...&user_id=..." in its fragment; a
     * refused login carries an error there instead and is reported as canceled.
     */
    private void onVKRedirect(String url) {
        // The fragment is read as a query by putting it after the redirect URL:
        // "#access_token=a&user_id=7" becomes "?access_token=a&user_id=7".
        Uri fragment = Uri.parse(VK_REDIRECT + "?" + Uri.parse(url).getFragment());
        String token = fragment.getQueryParameter("access_token");
        String userId = fragment.getQueryParameter("user_id");
        SocialNetworkManager.VKNetwork vk = (SocialNetworkManager.VKNetwork) SocialNetworkManager.getInstance().GetNetwork(SocialNetworkManager.SOCIAL_VK);
        // Both values are needed; a fragment with neither them nor an error reports nothing, and
        // the activity still closes.
        if (token != null && userId != null) {
            vk.loginSuccessfully(token, userId);
        } else if (fragment.getQueryParameter("error") != null) {
            vk.onLoginCanceled();
        }
        finish();
    }
}
