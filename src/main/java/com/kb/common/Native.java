/*
 * Declares the entry points of the native core as static native methods with no Java bodies, so no
 * instance is needed. Most take the NativeManager first and push an event or result from the Java
 * side into native code. A few, such as GetChallengePoints or CanClaimChallengeChest, take no
 * manager and return a value computed natively. A library providing these symbols must be loaded
 * before the first call, or the JVM throws UnsatisfiedLinkError.
 */
package com.kb.common;

import android.content.res.AssetManager;

public class Native {
	
	public static native boolean InitCore(NativeManager manager, String appName, String version, int major, int minor, int patch, int build);
	
	public static native int[] InitScene(NativeManager manager, AssetManager assetManager, String appPath, String cachePath, String sourceDir, int width, int height, float physWidth, float physHeight, int scale, boolean isTablet, String language, int timeZoneOffset);
	
	public static native void UpdateScene(NativeManager manager);
	
	public static native void RenderScene();
	
	public static native boolean QuitApplication(NativeManager manager);
	
	/**
	 * HTTPClient.requestCompleted calls this inside a Runnable given to Backgammon.execute,
	 * passing the request's responseData, responseLength and its queryObj as userData. For
	 * downloads and empty bodies, data is null and length is 0.
	 */
	public static native void ReceiveData(NativeManager manager, byte[] data, int length, long userData);
	
	/**
	 * Called with the queryObj of a failed or unstartable HTTPClient request; no status code is
	 * passed, so native code only learns that the query failed.
	 */
	public static native void ReceiveError(NativeManager manager, long userData);
	
	/**
	 * HTTPClient passes the byte counts narrowed from long to int; for downloads it calls this
	 * only when the whole percentage changes.
	 */
	public static native void ProgressData(NativeManager manager, long userData, int totalReaded, int totalSize);
	
	public static native void SetImageDataToProfile(NativeManager manager, byte[] data, int length);

	public static native void EnterForeground(NativeManager manager);
	
	public static native void BecomeActive(NativeManager manager);
	
	public static native void ResignActive(NativeManager manager);
	
	public static native void EnterBackground(NativeManager manager);
	
	public static native void ProcessNotification(NativeManager manager, boolean fromBackground, int actionId, String[] notificationStrings);

	public static native int GetSecondsToGetFreeSpin();
	
	public static native int GetSecondsToGetBonus();
	
	public static native int GetBonusMoneyForGetting();
	
	public static native void NewNotificationToken(NativeManager manager, String token);
	
	public static native void NetReceivePacket(NativeManager manager, byte[] packet, int packetSize);

	public static native void Referrer(NativeManager manager, String referrer);

	public static native void NetConnectFailed(NativeManager manager, boolean wasParked);
	
	public static native void NetConnected(NativeManager manager);
	
	public static native void NetServerUseUnsecureConnection(NativeManager manager);
	
	public static native void NetServerUnavailable(NativeManager manager);
	
	public static native void InternetUnavailable(NativeManager manager);

	public static native void Purchased(NativeManager manager, String sku, String receipt, String transactionId, long purchaseTime);
	
	public static native void PurchaseRestored(NativeManager manager, String sku, String receipt, String transactionId, long purchaseTime);
	
	public static native void ItemPurchasing(NativeManager manager);
	
	public static native void ItemFailed(NativeManager manager, String sku, boolean canceled);
	
	public static native void UnavailablePurchases(NativeManager manager);
	
	public static native void LoadedProducts(NativeManager manager, String message);
	
	public static native boolean CanClaimChallengeChest();

	public static native int GetChallengePoints();
	
	public static native void AdActivate(NativeManager manager, boolean hasFullAd);
	
	public static native void MobpayChanged(NativeManager manager, boolean hasMobpay);
	
	public static native void RewardVideoHasBeenWatched(NativeManager manager, boolean watched, boolean errored);
	
	public static native void SocialNetworkChanged(NativeManager manager, int networkType);
	
	public static native void SocialSetInfo(NativeManager manager, int socialType, String userId, String name, String email);
	
	public static native void AdClosed(NativeManager manager);
	
	public static native void KeyboardEntered(NativeManager manager);
	
	public static native void KeyboardShown(NativeManager manager);
	
	public static native void TextEntered(NativeManager manager, String strUtf8);
	
	public static native void KeyboardClosed(NativeManager manager);
	
	public static native void MotionShake(NativeManager manager);

	public static native void OpenShareLink(NativeManager manager, String link);

	public static native void TouchEvent(NativeManager manager, int type, int num, float x, float y);

	public static native void UseProxy(NativeManager manager, boolean val);
}
