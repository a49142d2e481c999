// Stand-in for the AdMob SDK's request configuration (see com.google.android.gms.ads.MobileAds).
package admob;

import java.util.ArrayList;
import java.util.List;

public class RequestConfig {
    public final List<String> testDeviceIds;

    private RequestConfig(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private List<String> testDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(testDeviceIds);
        }
    }
}
