// Stand-in for the AdMob SDK's ad request (see MobileAds).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
