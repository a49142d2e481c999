// Stand-in for the AdMob SDK's show error (see com.google.android.gms.ads.MobileAds).
package admob;

public class AdFailure {
}
