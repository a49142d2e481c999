// Stand-in for the AdMob SDK's reward listener (see com.google.android.gms.ads.MobileAds).
package admob;

import reward.RewardInfo;

public interface RewardListener {
    void onRewardEarned(RewardInfo reward);
}
