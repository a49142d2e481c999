// Stand-in for the Yandex Mobile Ads SDK's impression data (see MobileAds).
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
