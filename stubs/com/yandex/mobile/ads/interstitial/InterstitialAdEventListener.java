// Stand-in for the Yandex Mobile Ads SDK's interstitial event listener (see common.MobileAds).
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
    void onAdClicked();

    void onAdDismissed();

    void onAdFailedToShow(AdError error);

    void onAdImpression(ImpressionData data);

    void onAdShown();
}
