// Stand-in for the AdMob SDK's rewarded ad load callback (see com.google.android.gms.ads.MobileAds).
package reward;

import admob.LoadFailure;

public abstract class RewardVideoLoadCallback {
    public abstract void onLoadFailed(LoadFailure loadAdError);

    public abstract void onLoaded(Object loadedAd);
}
