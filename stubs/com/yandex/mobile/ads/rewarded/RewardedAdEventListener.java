// Stand-in for the Yandex Mobile Ads SDK's rewarded event listener (see common.MobileAds).
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    void onAdClicked();

    void onAdDismissed();

    void onAdFailedToShow(AdError error);

    void onAdImpression(ImpressionData data);

    void onAdShown();

    void onRewarded(Reward reward);
}
