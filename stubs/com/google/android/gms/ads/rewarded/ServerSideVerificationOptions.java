// Stand-in for the AdMob SDK's server-side verification options (see com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    /**
     * AdMob's real class gives this through getCustomData(), not a public field.
     */
    public final String customData;

    private ServerSideVerificationOptions(String customData) {
        this.customData = customData;
    }

    public static class Builder {
        private String customData;

        public Builder setCustomData(String data) {
            customData = data;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(customData);
        }
    }
}
