// Stand-in for the AdMob SDK's load error (see com.google.android.gms.ads.MobileAds).
package admob;

public class LoadFailure {
    private final String message;

    public LoadFailure(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadFailure: " + message;
    }
}
