/*
 * A single shared instance forwards calls for networking, HTTP, sound, textures, notifications,
 * billing, ads, keyboard and browser actions to other singletons or to Android intents, and holds
 * no state of its own. Most methods are one-line delegations, so their behaviour lives in
 * TCPClient, HTTPClient, SoundManager, ResourceManager, Market, AdsManager, Backgammon and Utils.
 * Intent-based methods launch activities through Utils.context, which the code uses as an Activity
 * (startActivity, getPreferences and runOnUiThread are called on it), so that field must be set
 * before any of them run. Keyboard and region calls are posted to the UI thread; the others do no
 * thread switching here.
 */
package com.kb.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.kb.billing.Market;
import com.kb.notifications.FCMService;
import com.kb.notifications.LocalNotification;

import java.util.Date;

import app.ads.AdsManager;

public class NativeManager
{	
	/**
	 * Created eagerly when the class loads; callers reach every method through this shared field.
	 */
	public static NativeManager Instance = new NativeManager();
	
    // ================================================================================
    // LIFE CYCLE
    // ================================================================================
	
	public void start()
	{
	}
	
	/**
	 * Like start above, an empty hook: calling either has no effect.
	 */
	public void stop()
	{		
	}
	
    // ================================================================================
    // DEVICE AND NETWORK FUNCTIONS
    // ================================================================================
	
	public void connect(String host, int port, boolean ssl)
	{				
		// Host, port and TLS flag pass straight to the TCPClient singleton; the connection state
		// lives there and is what isConnected and disconnect act on.
		TCPClient.getInstance().connect(host, port, ssl);
	}
	
	public void disconnect()
	{
		TCPClient.getInstance().disconnect();
	}
	
	public boolean isConnected()
	{
		return TCPClient.getInstance().isConnected();
	}
	
	public boolean isInternetAvailable()
	{
		return TCPClient.getInstance().isInternetAvailable();
	}
	
	public void sendNetworkPacket(byte[] p)
	{
		// The array is handed to TCPClient as given, with no copying or framing done here.
		TCPClient.getInstance().sendNetworkPacket(p);
	}
		
	public String getAgent()
	{
		// Joins build and app fields with fixed separators: MANUFACTURER X, MODEL Y, package p,
		// version v and release 13 give X.Y_p_v_AndroidOS13.
		return android.os.Build.MANUFACTURER + "." + android.os.Build.MODEL + "_" + Utils.context.getApplicationContext().getPackageName() + "_" + Utils.GetVersion() + "_AndroidOS" + android.os.Build.VERSION.RELEASE;
	}
	
	public String getAndroidID()
    {
		// Reads the ANDROID_ID secure setting through the activity's content resolver.
		return Settings.Secure.getString(Utils.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	
	public String getFingerprint()
	{
		// Manufacturer, model, OS release, time zone offset, total memory, all locales, all
		// installed apps and the SIM operator name are joined with commas and hashed by
		// Utils.getSha1Hex, so a change to any one input, such as installing an app, gives a
		// different result.
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		String timeZoneOffset = Integer.toString(Utils.getTimeZoneOffset());
		String totalMemory = Long.toString(Utils.getTotalMemory());
		
		String[] locales = Utils.getLocales();
		String currentLocale = new String();
		
		// Locales are concatenated without separators, so entries "a" and "b" become "ab"; the
		// order Utils.getLocales returns them in therefore changes the hash.
		for (int i = 0; i < locales.length; i++)
			currentLocale += locales[i];
		
		String[] allApps = Utils.getAllInstalledApps();
		
		String installedApps = new String();
		
		// App entries are likewise joined without separators; each += builds a new string, so the
		// work grows with the number of installed apps.
		for (String app : allApps)
			installedApps += app;
		
		String simOperatorName = Utils.getSimOperatorName();
		
		String fingerprint = Utils.getSha1Hex(manufacturer + "," + model + "," + version + "," + timeZoneOffset + "," + totalMemory + "," + currentLocale + "," + installedApps + "," + simOperatorName);
		
		return fingerprint;
	}
	
	public boolean isProxyUsed()
    {    	
    	// getPreferences returns the private preferences file tied to this activity's class, so
    	// proxy_version must be written through that same activity to be seen here.
    	SharedPreferences prefs = Utils.context.getPreferences(Context.MODE_PRIVATE);
    	
    	// True only when the stored proxy_version equals the current build number; a missing key
    	// reads as 0, so with nothing stored the result is false unless GetBuild returns 0.
    	if (prefs != null && prefs.getInt("proxy_version", 0) == Utils.GetBuild())
    		return true;
    			
    	return false;
    }
	
	public void checkReferrerUrl()
	{
		// Starts the install-referrer connection; any result is handled inside InstallReferrer and
		// nothing is returned here.
		InstallReferrer.getInstance().startConnection();
	}
	
    // ================================================================================
    // SOCIAL NETWORK FUNCTIONS
    // ================================================================================
		
	public void socialLogin(int type)
	{
		// The int type selects the network inside SocialNetworkManager; its values are defined
		// there, and logout and the logged-in check take the same codes.
		SocialNetworkManager.getInstance().Login(type);
	}
	
	public void socialLogout(int type)
	{
		SocialNetworkManager.getInstance().Logout(type);
	}
	
	public boolean socialIsLoggedIn(int type)
	{
		return SocialNetworkManager.getInstance().IsLoggedIn(type);
	}
		
    // ================================================================================
    // STORAGE FUNCTIONS
    // ================================================================================
	
	public void storeUUID(String deviceUUID) 
	{
		// Storing, reading and dropping the device UUID all go through Utils, so the three methods
		// share whatever storage it uses.
		Utils.storeDeviceUUID(deviceUUID);
	}
	
	public String getDeviceUUID() 
	{
		return Utils.getDeviceUUID();
	}
	
	public void dropDeviceUUID() 
	{
		Utils.dropDeviceUUID();
	}
	
	public String[] getDeviceList() 
	{
		return Utils.getListDevices();
	}
	
	public void openMobpayURL(String url)
    {
        // Opens the in-app Browser activity with the url and a type extra; openURL below differs
        // only in passing TYPE_UNDEFINED instead of TYPE_MOBPAY.
        Intent browserIntent = new Intent(Utils.context, Browser.class);
        
        browserIntent.putExtra("url", url);
        browserIntent.putExtra("type", Browser.TYPE_MOBPAY);
        
        Utils.context.startActivity(browserIntent);
    }
	
    public void openURL(String url)
    {
        Intent browserIntent = new Intent(Utils.context, Browser.class);
        
        browserIntent.putExtra("url", url);
        browserIntent.putExtra("type", Browser.TYPE_UNDEFINED);
        
        Utils.context.startActivity(browserIntent);
    }
    
    public void openExternalURL(String url)
    {    
	    try 
        {    		
	    	// Asks the system for any activity that handles ACTION_VIEW on the parsed URI.
	    	Utils.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));	    
        } 
	    catch (android.content.ActivityNotFoundException e) 
        { 
            if (url.contains("market://"))
            {
           	    String converted = url.replace("market://", "http://play.google.com/store/apps/");
	            Utils.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(converted)));
            }
        }
    }
    
    public void openMail(String mailto)
    {    
        // The address is only prefixed with mailto: and viewed, so no subject or body is set.
        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + mailto));  
        Utils.context.startActivity(mailIntent); 
    }
        
    
    public void shareLink(String weblink)
    {
    	Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, weblink);
        sendIntent.setType("text/plain");
        // Wrapping the send intent in a chooser titled Share shows the app picker each time
        // instead of using a default target.
        Utils.context.startActivity(Intent.createChooser(sendIntent, "Share"));
    }
    
    public void resetCore()
    {
    	// Delegates to Backgammon.reboot; what a reset covers is decided there.
    	Backgammon.getInstance().reboot();
    }
    
    // ================================================================================
    // APPLICATION PREFERENCE FUNCTIONS
    // ================================================================================
    
    public void setPreferredSourceId(int sourceId)
    {
    	// Source id and server region are both kept by Utils; each setter here pairs with the
    	// getter that follows it.
    	Utils.setPreferredSourceId(sourceId);
    }
    
    public int getPreferredSourceId()
    {
    	return Utils.getPreferredSourceId();
    }
    
    public void setServerRegion(int region)
    {
    	Utils.setServerRegion(region);
    }
    
    public int getServerRegion()
    {
    	return Utils.getServerRegion();
    }
    
    // ================================================================================
    // APPLICATION DATA FUNCTIONS
    // ================================================================================
    
    public String getOSVersion()
    {
    	// Returns the user-visible release string, such as "13", not the numeric SDK level.
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public String getRegion()
    {
    	return Utils.getRegionCode();
    }
    
    public int getTimeZoneOffset()
    {
    	Date date = new Date();
    	// Date.getTimezoneOffset gives minutes from local time to UTC, so the sign is reversed
    	// from the usual notation: at UTC+2 it returns -120, at UTC-5 it returns 300, including
    	// daylight saving at this instant. getFingerprint uses Utils.getTimeZoneOffset instead.
    	return date.getTimezoneOffset();
    }
    
    // ================================================================================
    // HTTP CALLS
    // ================================================================================
    
    public void getHttp(String url, long queryId, boolean background)
    {    	
    	// queryId tags the request so abortHttp can cancel it later; background is passed through
    	// unchanged and its meaning is set by HTTPClient.
    	HTTPClient.getInstance().get(url, queryId, background);
    }
    
    public void downloadHttp(String url, String directory, long queryId, boolean background)
    {    	
    	HTTPClient.getInstance().download(url, directory, queryId, background);
    }
    
    public void postHttp(String url, byte data[], long queryId, boolean background)
    {
    	HTTPClient.getInstance().post(url, data, queryId, background);
    }
    
    public void abortHttp(long queryId)
    {    	
    	// Cancels the request started with this queryId by get, download or post; clearRequests
    	// drops them all.
    	HTTPClient.getInstance().abortByQuery(queryId);
    }
    
    public void clearRequests()
    {    	
    	HTTPClient.getInstance().clearRequests();
    }
    
    // ================================================================================
    // SOUND RELATED FUNCTION
    // ================================================================================
    
    public int loadSound(String name, int sampleLimit, boolean buffered)
    {
    	// Both loaders call the same SoundManager.loadSound: the third argument is false here and
    	// true in loadSoundFromAssets, choosing where the name is looked up. The returned int is
    	// the handle passed to playSound, stopSound and the fade methods.
    	return SoundManager.getInstance().loadSound(name, sampleLimit, false, buffered);
    }
    
    public int loadSoundFromAssets(String name, int sampleLimit, boolean buffered)
    {
    	return SoundManager.getInstance().loadSound(name, sampleLimit, true, buffered);
    }
    
    public void playSound(int sound, float fade, float pan, boolean loop, float pitch, boolean overtop)
    {
    	SoundManager.getInstance().play(sound, fade, pan, loop, pitch, overtop);
    }
    
    public void stopSound(int sound)
    {
    	SoundManager.getInstance().stop(sound);
    }
    
    // ================================================================================
    // SOUND - SOUND MANAGER
    // ================================================================================

    public void fadeInSound(int sound, float value, float duration)
    {
    	SoundManager.getInstance().fadeIn(sound, value, duration);
    }
    
    public void fadeOutSound(int sound, float value, float duration, boolean store)
    {
    	SoundManager.getInstance().fadeOut(sound, value, duration, store);
    }
    
    public void vibrate(int tt)
    {
    	SoundManager.getInstance().vibrate(tt);
    }
    
    // ================================================================================
    // TEXTURE MANAGER
    // ================================================================================
    
    public Bitmap open(String filename, int isnightmode)
    {
    	// isnightmode is an int flag forwarded as is; the returned Bitmap is the one later passed
    	// to getWidth, getHeight, getConfig and close.
    	return ResourceManager.getInstance().open(filename, isnightmode);
    }
    
    public Bitmap openExternal(String filename)
    {
    	return ResourceManager.getInstance().openExternal(filename);
    }
    
    public void removeDirectory(String directory)
    {
    	ResourceManager.getInstance().removeDirectory(directory);
    }
    
    public byte[] getScaledAndCroppedImage(String fileName, int originalSizeX, int originalSizeY, int scaledSizeX, int scaledSizeY, int offsetX, int offsetY)
    {
    	// All sizes and offsets pass through unchanged; the byte array returned is built by
    	// ResourceManager.
    	return ResourceManager.getInstance().getScaledAndCroppedImage(fileName, originalSizeX, originalSizeY, scaledSizeX, scaledSizeY, offsetX, offsetY);
    }
    
    public int getConfig(Bitmap bmp)
    {
    	return ResourceManager.getInstance().getConfig(bmp);
    }
    
    public int getWidth(Bitmap bmp)
    {
    	return ResourceManager.getInstance().getWidth(bmp);
    }
    
    public int getHeight(Bitmap bmp)
    {
    	return ResourceManager.getInstance().getHeight(bmp);
    }
    
    public void close(Bitmap bmp)
    {
    	ResourceManager.getInstance().close(bmp);
    }
    
    public int[] loadTextureFromAssets(String filename)
    {
    	return ResourceManager.getInstance().loadTextureFromAssets(filename);
    }
    
    public int[] loadTextureFromExternal(String filename)
    {
    	return ResourceManager.getInstance().loadTextureFromExternal(filename);
    }
    
    // ================================================================================
    // NOTIFICATION SERVICE
    // ================================================================================
    
    public void registerTrophyShopNotification(int daysCount)
    {
    	// Scheduling is done by static LocalNotification methods; the counts and times pass
    	// through unchanged.
    	LocalNotification.registerTrophyShopNotification(daysCount);
    }
    
    public void registerTournamentNotification(int time, int type)
    {    	
    	LocalNotification.registerTournamentNotification(time, type);
    }
    
    public String getToken()
    {
    	// Reads the token statically from FCMService; no request is started here.
    	return FCMService.getToken();
    }
    
    // ================================================================================
    // MARKET
    // ================================================================================
    
    public void loadProducts(String strings, String packageName)
    {
    	Market.getInstance().loadProducts(strings, packageName);
    }
    
    public void addPurchase(String productId)
    {
    	// Starts a purchase through Market.purchase for the given product id.
    	Market.getInstance().purchase(productId);
    }
    
    // ================================================================================
    // KEYBOARD INPUT
    // ================================================================================
    
    public void showKeyboard(final int limit, final String text, final int index, final int inputType)
    {    
    	// Views may only be touched on the UI thread, so the call is posted and this method
    	// returns before the keyboard appears; the parameters are final so the anonymous Runnable
    	// can capture them.
    	Utils.context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	Backgammon.getInstance().showKeyboard(limit, text, index, inputType);
			}		
		});
    }
    
    public void cleanKeyboard()
    {    
    	// Posted to the UI thread like showKeyboard, so show, clean and hide run in the order they
    	// were posted.
    	Utils.context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	Backgammon.getInstance().cleanKeyboard();
			}		
		});
    }
    
    public void hideKeyboard()
    {    
    	Utils.context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	Backgammon.getInstance().hideKeyboard();
			}		
		});
    }
    
    public void showImageLibrary()
    {
    	// Unlike the keyboard calls, this one runs on the caller's thread.
    	Backgammon.getInstance().showCameraOrGallery();
    }
    
    public int getKeyboardHeight()
    {    
    	// Reads the field directly; its value is whatever Backgammon last stored.
    	return Backgammon.getInstance().keyboardHeight;
    }
        
    // ================================================================================
    // ADS FUNCTION
    // ================================================================================
    
    public void displayInterstitialAd()
    {
    	// Interstitial flow: preloadInterstitialAd loads, isInterstitialBannerLoaded reports
    	// readiness and displayInterstitialAd shows; interruptAds resets AdsManager's show state.
    	AdsManager.getInstance().showAd();
    }
    
    public void interruptAds()
    {
    	AdsManager.getInstance().resetShowState();
    }
    
    public void preloadInterstitialAd()
    {
    	AdsManager.getInstance().loadAd();
    }
    
    public boolean isInterstitialBannerLoaded()
    {
    	return AdsManager.getInstance().isAdReady();
    }
        
    // ================================================================================
    // REWARDED ADS
    // ================================================================================

    public void displayRewardedAd(int reward)
    {
    	// reward goes to AdsManager with the request; forceCloseRewardedAd resets its pending-show
    	// state.
    	AdsManager.getInstance().requestRewardVideo(reward);
    }

    public void forceCloseRewardedAd()
    {
    	AdsManager.getInstance().resetPendingShow();
    }
    
    // ================================================================================
    // REGION
    // ================================================================================
    
    public void showChangeRegion(String msg, int option)
    {
    	// A lambda posts the region dialog to the UI thread, as the keyboard methods do.
    	Utils.context.runOnUiThread(() -> Utils.showChangeRegion(msg, option));
    }
}
