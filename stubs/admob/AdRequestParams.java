// Stand-in for the AdMob SDK's ad request (see com.google.android.gms.ads.MobileAds).
package admob;

public class AdRequestParams {
    public static class Builder {
        public AdRequestParams build() {
            return new AdRequestParams();
        }
    }
}
