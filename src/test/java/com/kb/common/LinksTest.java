/*
 * Checks where NativeManager's link calls lead. Pages open in the Browser activity with a url and
 * a type extra. External links, mail and sharing leave for other apps through platform intents. A
 * market link falls back to the web store address when no app can handle it.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;

public class LinksTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;

    @Test
    public void pagesOpenInTheGamesBrowserWithTheirType() {
        manager.openURL("https://example.org/rules");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/rules", page.getStringExtra("url"));
        // Using -1 as the default shows whether the type extra was set at all.
        assertEquals(Browser.TYPE_UNDEFINED, page.getIntExtra("type", -1));

        manager.openMobpayURL("https://pay.example.org");
        // The payment address opens the same Browser, only with TYPE_MOBPAY as its type.
        assertEquals(Browser.TYPE_MOBPAY, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void externalLinksMailAndSharingGoToOtherApps() {
        manager.openExternalURL("https://example.org");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org"), view.getData());

        manager.openMail("support@example.org");
        // Mail opens a mailto: URI built from the bare address.
        assertEquals(Uri.parse("mailto:support@example.org"), shadowOf(activity).getNextStartedActivity().getData());

        manager.shareLink("https://example.org/invite");
        // Sharing wraps an ACTION_SEND text intent in a chooser; the inner intent is read back
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.org/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMarketLinkFallsBackToTheWebStoreWithoutAStoreApp() {
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.kb.mobfree");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Only a browser resolves the web store address, and checkActivities makes starting any
        // unresolved intent fail, so the market link cannot open directly.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        // Once the market start fails, the same details page is opened over http.
        manager.openExternalURL("market://details?id=com.kb.mobfree");

        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }
}
