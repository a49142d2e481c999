// Stand-in for the AdMob SDK's reward item (see com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads.rewarded;

/**
 * No amount or type, unlike the SDK's RewardItem.
 */
public class RewardItem {
}
