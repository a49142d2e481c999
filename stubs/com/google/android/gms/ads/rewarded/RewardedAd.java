// Stand-in for the AdMob SDK's rewarded ad (see com.google.android.gms.ads.MobileAds): shown, it
// reports itself shown, earns its reward and is dismissed, or it fails to show when a test says so.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        MobileAds.post(() -> {
            if (MobileAds.adsAvailable())
                loadCallback.onAdLoaded(new RewardedAd());
            else
                loadCallback.onAdFailedToLoad(new LoadAdError("no ad for " + adUnitId));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Server-side verification needs the ad network's server, which there is none of here. */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        MobileAds.post(() -> {
            if (MobileAds.showsFail()) {
                if (callback != null)
                    callback.onAdFailedToShowFullScreenContent(new AdError());
                return;
            }
            if (callback != null)
                callback.onAdShowedFullScreenContent();
            // The reward comes at once and no impression is reported, where the SDK waits for the
            // video.
            listener.onUserEarnedReward(new RewardItem());
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
    }
}
