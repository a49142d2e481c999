// Stand-in for the AdMob SDK's server-side verification options (see com.google.android.gms.ads.MobileAds).
package reward;

public class VerificationOptions {
    public final String customData;

    private VerificationOptions(String customData) {
        this.customData = customData;
    }

    public static class Builder {
        private String customData;

        public Builder setCustomData(String data) {
            customData = data;
            return this;
        }

        public VerificationOptions build() {
            return new VerificationOptions(customData);
        }
    }
}
