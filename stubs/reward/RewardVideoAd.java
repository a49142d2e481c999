// Stand-in for the AdMob SDK's rewarded ad (see com.google.android.gms.ads.MobileAds): shown, it
// reports itself shown, earns its reward and is dismissed, or it fails to show when a test says so.
package reward;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import admob.AdFailure;
import admob.AdRequestParams;
import admob.FullScreenCallback;
import admob.LoadFailure;
import admob.RewardListener;

public class RewardVideoAd {
    private FullScreenCallback callback;

    public static void load(Context context, String adUnitId, AdRequestParams request, RewardVideoLoadCallback loadCallback) {
        MobileAds.post(() -> {
            if (MobileAds.adsAvailable())
                loadCallback.onLoaded(new RewardVideoAd());
            else
                loadCallback.onLoadFailed(new LoadFailure("no ad for " + adUnitId));
        });
    }

    public void setCallback(FullScreenCallback callback) {
        this.callback = callback;
    }

    /** Server-side verification needs the ad network's server, which there is none of here. */
    public void setVerificationOptions(VerificationOptions options) {
    }

    public void show(Activity activity, RewardListener listener) {
        MobileAds.post(() -> {
            if (MobileAds.showsFail()) {
                if (callback != null)
                    callback.onFailedToShow(new AdFailure());
                return;
            }
            if (callback != null)
                callback.onShown();
            listener.onRewardEarned(new RewardInfo());
            if (callback != null)
                callback.onDismissed();
        });
    }
}
