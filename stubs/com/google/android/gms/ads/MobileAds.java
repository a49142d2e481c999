// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which is not served here: the
// members the app calls. Ads come from no network: loads answer on the main thread with an ad
// while ads are available (setAdsAvailable), with a failure otherwise.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    public static class InitializationStatus {
    }

    private static boolean adsAvailable = true;
    private static boolean showsFail = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The SDK takes a moment to start: its answer comes a second later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onInitializationComplete(new InitializationStatus()), 1000);
    }

    /** The test devices change nothing here: no ad is ever served from a network. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /** Whether a load finds an ad; a test's own switch. */
    public static void setAdsAvailable(boolean available) {
        adsAvailable = available;
    }

    public static boolean adsAvailable() {
        return adsAvailable;
    }

    /** Whether a loaded ad fails to show; a test's own switch. */
    public static void setShowsFail(boolean fail) {
        showsFail = fail;
    }

    public static boolean showsFail() {
        return showsFail;
    }

    /** The SDK answers on the main thread, after the call returns. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
