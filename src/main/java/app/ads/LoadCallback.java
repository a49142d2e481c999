/*
 * Handles the result of an AdMob interstitial load started by loadAdmobFullscreen and writes it
 * into the manager's package-private fields: it clears the in-flight flag, stores the ad with the
 * shared listener, and replays a waiting show.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class LoadCallback extends InterstitialAdLoadCallback {
	final AdsManager manager;
	
	LoadCallback(AdsManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		manager.loadingInterstitial = false;
		manager.tryBeginShow(true);
	}
	
	@Override
	public void onAdLoaded(InterstitialAd fullscreenAd) {
		manager.loadingInterstitial = false;
		manager.fullscreenAd = fullscreenAd;
		manager.fullscreenAd.setFullScreenContentCallback(manager.admobEventListener);
		if (manager.showRequested) {
			manager.showAdmobFullscreen();
		}
		manager.markLoadFinished(true);
	}
}
