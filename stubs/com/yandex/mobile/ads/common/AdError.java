// Stand-in for the Yandex Mobile Ads SDK's show error (see MobileAds).
package com.yandex.mobile.ads.common;

public class AdError {
}
