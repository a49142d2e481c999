// Stand-in for the Yandex Mobile Ads SDK's interstitial load listener (see common.MobileAds).
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;

public interface InterstitialAdLoadListener {
    void onAdFailedToLoad(AdRequestError error);

    void onAdLoaded(InterstitialAd ad);
}
