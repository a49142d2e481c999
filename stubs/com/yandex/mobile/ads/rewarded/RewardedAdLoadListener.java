// Stand-in for the Yandex Mobile Ads SDK's rewarded load listener (see common.MobileAds).
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdLoadListener {
    void onAdFailedToLoad(AdRequestError error);

    void onAdLoaded(RewardedAd ad);
}
