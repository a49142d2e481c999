/*
 * Robolectric tests, built on GameTestCase, of how ads the core asks for through NativeManager are
 * loaded, shown and reported back as AdActivate, RewardVideoHasBeenWatched and AdClosed calls.
 * Each test starts the core, makes requests, runs the main looper, then awaits or checks the calls
 * ShadowNative recorded. AdMob is the default; region 2 with a dropped AdsManager instance
 * switches to Yandex. Each test switches the networks' availability and show failures as it needs
 * them.
 */
package app.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.kb.common.NativeManager;
import com.kb.common.ShadowNative;
import com.kb.mobfree.GameTestCase;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class AdsTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;

    @Override
    protected void beforeLaunch() {
        // Before launch, both networks load and show; tests turn failures on afterwards.
        MobileAds.setAdsAvailable(true);
        com.yandex.mobile.ads.common.MobileAds.setAdsAvailable(true);
        MobileAds.setShowsFail(false);
        com.yandex.mobile.ads.common.MobileAds.setShowsFail(false);
    }

    @Test
    public void admobAdsAreShownAndReportedToTheCore() throws Exception {
        startCore();
        showAds(false);
    }

    @Test
    public void region2ShowsYandexAds() throws Exception {
        // Set before the instance is dropped, so that the manager made next belongs to region 2.
        manager.setServerRegion(2);
        AdsManager.destroyInstance();
        startCore();
        showAds(true);
    }

    @Test
    public void anInterruptOrAForcedCloseDropsAPendingShow() throws Exception {
        startCore();

        // Each show is cancelled before the looper runs, so no activation or reward reaches the
        // core and the preloaded interstitial stays loaded.
        manager.displayInterstitialAd();
        manager.interruptAds();
        manager.displayRewardedAd(1);
        manager.forceCloseRewardedAd();
        idle();

        assertTrue(manager.isInterstitialBannerLoaded());
        drainCoreCalls();
        assertTrue(ShadowNative.calls("AdActivate").isEmpty());
        assertTrue(ShadowNative.calls("RewardVideoHasBeenWatched").isEmpty());
    }

    @Test
    public void aRewardThatFailedBeforeTheSdkStartedIsShownOnceItHasAndLaterFailuresClose() throws Exception {
        startCore();
        // AdMob is unavailable before its start, so the request neither closes nor shows; one
        // second on the main looper lets the SDK start and the pending reward show.
        MobileAds.setAdsAvailable(false);

        manager.displayRewardedAd(4);
        idle();
        drainCoreCalls();
        assertTrue(ShadowNative.calls("AdClosed").isEmpty());

        MobileAds.setAdsAvailable(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("RewardVideoHasBeenWatched", 1);
        await("AdClosed", 1);

        // Now that the SDK has started, a failure closes at once, which brings AdClosed to 2.
        MobileAds.setAdsAvailable(false);
        manager.displayRewardedAd(4);
        idle();
        await("AdClosed", 2);
    }

    @Test
    public void aRewardThatFailsOnceTheSdkHasStartedClosesAtOnce() throws Exception {
        startCore();
        // The SDK starts first here, so the failure closes straight away; the Yandex half repeats
        // this with a rebuilt manager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MobileAds.setAdsAvailable(false);
        manager.displayRewardedAd(4);
        idle();
        await("AdClosed", 1);

        manager.setServerRegion(2);
        AdsManager.destroyInstance();
        AdsManager.getInstance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        com.yandex.mobile.ads.common.MobileAds.setAdsAvailable(false);
        manager.displayRewardedAd(4);
        idle();
        await("AdClosed", 2);
    }

    @Test
    public void aRewardThatFailsToShowClosesAndIsNotShownAgain() throws Exception {
        startCore();
        // A failed show closes without a reward.
        MobileAds.setShowsFail(true);
        manager.displayRewardedAd(5);
        idle();
        await("AdClosed", 1);

        manager.setServerRegion(2);
        AdsManager.destroyInstance();
        com.yandex.mobile.ads.common.MobileAds.setShowsFail(true);
        manager.displayRewardedAd(5);
        idle();
        await("AdClosed", 2);

        // The failed ad was dropped: the next request loads one, which shows.
        com.yandex.mobile.ads.common.MobileAds.setShowsFail(false);
        manager.displayRewardedAd(5);
        idle();
        await("RewardVideoHasBeenWatched", 1);
        await("AdClosed", 3);
    }

    /** An interstitial loaded first, one loaded when asked, then a rewarded ad. */
    private void showAds(boolean yandex) throws Exception {
        manager.preloadInterstitialAd();
        idle();
        assertTrue(manager.isInterstitialBannerLoaded());

        manager.displayInterstitialAd();
        idle();
        // The first interstitial activates true, then false; for AdMob the three shows give 6 in
        // all, for Yandex the two interstitials give 4.
        List<ShadowNative.Call> activations = await("AdActivate", 2);
        assertArrayEquals(new Object[] {true}, activations.get(0).args);
        assertArrayEquals(new Object[] {false}, activations.get(1).args);
        await("AdClosed", 1);
        assertFalse(manager.isInterstitialBannerLoaded());

        manager.displayInterstitialAd();
        idle();
        await("AdClosed", 2);

        manager.displayRewardedAd(3);
        idle();
        // The args are the watched flag and whether the network was Yandex.
        assertArrayEquals(new Object[] {true, yandex}, await("RewardVideoHasBeenWatched", 1).get(0).args);
        await("AdClosed", 3);
        // AdMob's rewarded ad shares the interstitials' callback, so it activates too.
        assertEquals(yandex ? 4 : 6, ShadowNative.calls("AdActivate").size());
    }
}
