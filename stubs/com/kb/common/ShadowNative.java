// Stand-in for the native game core, a JNI library that is not part of this repository: a
// Robolectric shadow of com.kb.common.Native (listed under "shadows" in robolectric.properties).
// It prints every call it receives with its arguments, keeps the calls for the launcher and the
// tests, and answers the core's getters with the values given to answer(), zero otherwise.
package com.kb.common;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Native.class)
public class ShadowNative {

    /** One call to the core, without its NativeManager argument. */
    public static class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(method).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0)
                    text.append(", ");
                if (args[i] instanceof byte[])
                    text.append("byte[").append(((byte[]) args[i]).length).append(']');
                else if (args[i] instanceof Object[])
                    text.append(Arrays.toString((Object[]) args[i]));
                else if (args[i] instanceof AssetManager)
                    text.append("AssetManager");
                else
                    text.append(args[i]);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new HashMap<>();

    /** The value the core's method gives from now on. */
    public static synchronized void answer(String method, Object value) {
        answers.put(method, value);
    }

    /** Forgets the calls and the answers. */
    public static synchronized void reset() {
        calls.clear();
        answers.clear();
    }

    /** The calls to the method received so far, oldest first. */
    public static synchronized List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.method.equals(method))
                found.add(call);
        }
        return found;
    }

    /** Waits until the method has been called count times (the core's calls run on the GL thread). */
    public static synchronized List<Call> await(String method, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // wait releases the class lock, so record() on another thread can add a call, and its
        // notifyAll wakes this loop; Math.max keeps the wait at 1 ms or more, since wait(0) would
        // have no limit.
        while (calls(method).size() < count && System.currentTimeMillis() < end)
            ShadowNative.class.wait(Math.max(1, end - System.currentTimeMillis()));
        return calls(method);
    }

    private static synchronized void record(String method, Object... args) {
        List<Object> kept = new ArrayList<>();
        for (Object arg : args) {
            if (!(arg instanceof NativeManager))
                kept.add(arg);
        }
        Call call = new Call(method, kept.toArray());
        System.out.println("core <- " + call);
        calls.add(call);
        ShadowNative.class.notifyAll();
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T answerOf(String method, T fallback) {
        // A stored answer is cast unchecked, so its type must match the getter's:
        // answer("GetChallengePoints", 5) gives 5, while a Long there fails with
        // ClassCastException inside the getter.
        return answers.containsKey(method) ? (T) answers.get(method) : fallback;
    }

    @Implementation
    protected static boolean InitCore(NativeManager manager, String appName, String version, int major, int minor, int patch, int build) {
        record("InitCore", manager, appName, version, major, minor, patch, build);
        return answerOf("InitCore", false);
    }

    @Implementation
    protected static int[] InitScene(NativeManager manager, AssetManager assetManager, String appPath, String cachePath, String sourceDir, int width, int height, float physWidth, float physHeight, int scale, boolean isTablet, String language, int timeZoneOffset) {
        record("InitScene", manager, assetManager, appPath, cachePath, sourceDir, width, height, physWidth, physHeight, scale, isTablet, language, timeZoneOffset);
        // With no answer set, this gives null rather than an array.
        return answerOf("InitScene", null);
    }

    @Implementation
    protected static void UpdateScene(NativeManager manager) {
        record("UpdateScene", manager);
    }

    @Implementation
    protected static void RenderScene() {
        record("RenderScene");
    }

    @Implementation
    protected static boolean QuitApplication(NativeManager manager) {
        record("QuitApplication", manager);
        return answerOf("QuitApplication", false);
    }

    @Implementation
    protected static void ReceiveData(NativeManager manager, byte[] data, int length, long userData) {
        record("ReceiveData", manager, data, length, userData);
    }

    @Implementation
    protected static void ReceiveError(NativeManager manager, long userData) {
        record("ReceiveError", manager, userData);
    }

    @Implementation
    protected static void ProgressData(NativeManager manager, long userData, int totalReaded, int totalSize) {
        record("ProgressData", manager, userData, totalReaded, totalSize);
    }

    @Implementation
    protected static void SetImageDataToProfile(NativeManager manager, byte[] data, int length) {
        record("SetImageDataToProfile", manager, data, length);
    }

    @Implementation
    protected static void EnterForeground(NativeManager manager) {
        record("EnterForeground", manager);
    }

    @Implementation
    protected static void BecomeActive(NativeManager manager) {
        record("BecomeActive", manager);
    }

    @Implementation
    protected static void ResignActive(NativeManager manager) {
        record("ResignActive", manager);
    }

    @Implementation
    protected static void EnterBackground(NativeManager manager) {
        record("EnterBackground", manager);
    }

    @Implementation
    protected static void ProcessNotification(NativeManager manager, boolean fromBackground, int actionId, String[] notificationStrings) {
        record("ProcessNotification", manager, fromBackground, actionId, notificationStrings);
    }

    @Implementation
    protected static int GetSecondsToGetFreeSpin() {
        record("GetSecondsToGetFreeSpin");
        return answerOf("GetSecondsToGetFreeSpin", 0);
    }

    @Implementation
    protected static int GetSecondsToGetBonus() {
        record("GetSecondsToGetBonus");
        return answerOf("GetSecondsToGetBonus", 0);
    }

    @Implementation
    protected static int GetBonusMoneyForGetting() {
        record("GetBonusMoneyForGetting");
        return answerOf("GetBonusMoneyForGetting", 0);
    }

    @Implementation
    protected static void NewNotificationToken(NativeManager manager, String token) {
        record("NewNotificationToken", manager, token);
    }

    @Implementation
    protected static void NetReceivePacket(NativeManager manager, byte[] packet, int packetSize) {
        record("NetReceivePacket", manager, packet, packetSize);
    }

    @Implementation
    protected static void Referrer(NativeManager manager, String referrer) {
        record("Referrer", manager, referrer);
    }

    @Implementation
    protected static void NetConnectFailed(NativeManager manager, boolean wasParked) {
        record("NetConnectFailed", manager, wasParked);
    }

    @Implementation
    protected static void NetConnected(NativeManager manager) {
        record("NetConnected", manager);
    }

    @Implementation
    protected static void NetServerUseUnsecureConnection(NativeManager manager) {
        record("NetServerUseUnsecureConnection", manager);
    }

    @Implementation
    protected static void NetServerUnavailable(NativeManager manager) {
        record("NetServerUnavailable", manager);
    }

    @Implementation
    protected static void InternetUnavailable(NativeManager manager) {
        record("InternetUnavailable", manager);
    }

    @Implementation
    protected static void Purchased(NativeManager manager, String sku, String receipt, String transactionId, long purchaseTime) {
        record("Purchased", manager, sku, receipt, transactionId, purchaseTime);
    }

    @Implementation
    protected static void PurchaseRestored(NativeManager manager, String sku, String receipt, String transactionId, long purchaseTime) {
        record("PurchaseRestored", manager, sku, receipt, transactionId, purchaseTime);
    }

    @Implementation
    protected static void ItemPurchasing(NativeManager manager) {
        record("ItemPurchasing", manager);
    }

    @Implementation
    protected static void ItemFailed(NativeManager manager, String sku, boolean canceled) {
        record("ItemFailed", manager, sku, canceled);
    }

    @Implementation
    protected static void UnavailablePurchases(NativeManager manager) {
        record("UnavailablePurchases", manager);
    }

    @Implementation
    protected static void LoadedProducts(NativeManager manager, String message) {
        record("LoadedProducts", manager, message);
    }

    @Implementation
    protected static boolean CanClaimChallengeChest() {
        record("CanClaimChallengeChest");
        return answerOf("CanClaimChallengeChest", false);
    }

    @Implementation
    protected static int GetChallengePoints() {
        record("GetChallengePoints");
        return answerOf("GetChallengePoints", 0);
    }

    @Implementation
    protected static void AdActivate(NativeManager manager, boolean hasFullAd) {
        record("AdActivate", manager, hasFullAd);
    }

    @Implementation
    protected static void MobpayChanged(NativeManager manager, boolean hasMobpay) {
        record("MobpayChanged", manager, hasMobpay);
    }

    @Implementation
    protected static void RewardVideoHasBeenWatched(NativeManager manager, boolean watched, boolean errored) {
        record("RewardVideoHasBeenWatched", manager, watched, errored);
    }

    @Implementation
    protected static void SocialNetworkChanged(NativeManager manager, int networkType) {
        record("SocialNetworkChanged", manager, networkType);
    }

    @Implementation
    protected static void SocialSetInfo(NativeManager manager, int socialType, String userId, String name, String email) {
        record("SocialSetInfo", manager, socialType, userId, name, email);
    }

    @Implementation
    protected static void AdClosed(NativeManager manager) {
        record("AdClosed", manager);
    }

    @Implementation
    protected static void KeyboardEntered(NativeManager manager) {
        record("KeyboardEntered", manager);
    }

    @Implementation
    protected static void KeyboardShown(NativeManager manager) {
        record("KeyboardShown", manager);
    }

    @Implementation
    protected static void TextEntered(NativeManager manager, String strUtf8) {
        record("TextEntered", manager, strUtf8);
    }

    @Implementation
    protected static void KeyboardClosed(NativeManager manager) {
        record("KeyboardClosed", manager);
    }

    @Implementation
    protected static void MotionShake(NativeManager manager) {
        record("MotionShake", manager);
    }

    @Implementation
    protected static void OpenShareLink(NativeManager manager, String link) {
        record("OpenShareLink", manager, link);
    }

    @Implementation
    protected static void TouchEvent(NativeManager manager, int type, int num, float x, float y) {
        record("TouchEvent", manager, type, num, x, y);
    }

    @Implementation
    protected static void UseProxy(NativeManager manager, boolean val) {
        record("UseProxy", manager, val);
    }
}
