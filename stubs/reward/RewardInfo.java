// Stand-in for the AdMob SDK's reward item (see com.google.android.gms.ads.MobileAds).
package reward;

public class RewardInfo {
}
