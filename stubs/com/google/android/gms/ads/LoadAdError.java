// Stand-in for the AdMob SDK's load error (see MobileAds).
package com.google.android.gms.ads;

/**
 * Not an AdError subclass here, unlike the SDK's, and it carries only a message.
 */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
