// Stand-in for the Yandex Mobile Ads SDK's interstitial loader (see common.MobileAds).
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, no request is sent: MobileAds.adsAvailable alone picks loaded or failed.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        MobileAds.post(() -> {
            if (MobileAds.adsAvailable())
                listener.onAdLoaded(new InterstitialAd());
            else
                listener.onAdFailedToLoad(new AdRequestError("no ad for " + configuration.adUnitId));
        });
    }
}
