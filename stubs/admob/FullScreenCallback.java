// Stand-in for the AdMob SDK's full screen content callback (see com.google.android.gms.ads.MobileAds).
package admob;

public abstract class FullScreenCallback {
    public void onDismissed() {
    }

    public void onFailedToShow(AdFailure adError) {
    }

    public void onImpression() {
    }

    public void onShown() {
    }
}
