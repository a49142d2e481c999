// Stand-in for the Yandex Mobile Ads SDK's reward (see common.MobileAds).
package com.yandex.mobile.ads.rewarded;

public class Reward {
}
