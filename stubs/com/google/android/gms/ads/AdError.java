// Stand-in for the AdMob SDK's show error (see MobileAds).
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the SDK's AdError.
 */
public class AdError {
}
