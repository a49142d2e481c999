// Stand-in for the Yandex Mobile Ads SDK's rewarded loader (see common.MobileAds).
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * No network request, unlike the SDK; MobileAds.adsAvailable alone decides which callback
     * runs.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        MobileAds.post(() -> {
            if (MobileAds.adsAvailable())
                listener.onAdLoaded(new RewardedAd());
            else
                listener.onAdFailedToLoad(new AdRequestError("no ad for " + configuration.adUnitId));
        });
    }
}
