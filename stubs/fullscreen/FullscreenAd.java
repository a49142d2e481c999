// Stand-in for the AdMob SDK's interstitial ad (see com.google.android.gms.ads.MobileAds): shown,
// it reports itself shown and then dismissed.
package fullscreen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import admob.AdRequestParams;
import admob.FullScreenCallback;
import admob.LoadFailure;

public class FullscreenAd {
    private FullScreenCallback callback;

    public static void load(Context context, String adUnitId, AdRequestParams request, FullscreenAdLoadCallback loadCallback) {
        MobileAds.post(() -> {
            if (MobileAds.adsAvailable())
                loadCallback.onLoaded(new FullscreenAd());
            else
                loadCallback.onLoadFailed(new LoadFailure("no ad for " + adUnitId));
        });
    }

    public void setCallback(FullScreenCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        MobileAds.post(() -> {
            if (callback != null) {
                callback.onShown();
                callback.onDismissed();
            }
        });
    }
}
