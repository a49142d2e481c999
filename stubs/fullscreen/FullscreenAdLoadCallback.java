// Stand-in for the AdMob SDK's interstitial load callback (see com.google.android.gms.ads.MobileAds).
package fullscreen;

import admob.LoadFailure;

public abstract class FullscreenAdLoadCallback {
    public abstract void onLoadFailed(LoadFailure loadAdError);

    public abstract void onLoaded(Object loadedAd);
}
