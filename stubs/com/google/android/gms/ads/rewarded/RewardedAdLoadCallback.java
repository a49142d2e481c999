// Stand-in for the AdMob SDK's rewarded ad load callback (see com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdFailedToLoad(LoadAdError loadAdError);

    public abstract void onAdLoaded(RewardedAd rewardedAd);
}
