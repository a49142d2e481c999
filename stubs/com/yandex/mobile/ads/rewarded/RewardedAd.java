// Stand-in for the Yandex Mobile Ads SDK's rewarded ad (see common.MobileAds): shown, it reports
// itself shown, earns its reward and is dismissed, or it fails to show when a test says so.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.MobileAds;

public class RewardedAd {
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        MobileAds.post(() -> {
            if (listener != null && MobileAds.showsFail()) {
                listener.onAdFailedToShow(new AdError());
            } else if (listener != null) {
                listener.onAdShown();
                listener.onRewarded(new Reward());
                listener.onAdDismissed();
            }
        });
    }
}
