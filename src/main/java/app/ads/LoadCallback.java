package app.ads;

import admob.LoadFailure;

import fullscreen.FullscreenAd;
import fullscreen.FullscreenAdLoadCallback;

/**
 * AdMob fullscreen load callback that writes its results straight into the manager's
 * package-private fields.
 */
class LoadCallback extends FullscreenAdLoadCallback {
	final AdsManager manager;
	
	LoadCallback(AdsManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onLoadFailed(LoadFailure loadAdError) {
		manager.loadingInterstitial = false;
		// A failed load hands any pending show to the post-initialization path at most once.
		manager.tryBeginShow(true);
	}
	
	@Override
	public void onLoaded(Object loadedAd) {
		onAdLoaded((FullscreenAd) loadedAd);
	}

	public void onAdLoaded(FullscreenAd fullscreenAd) {
		manager.loadingInterstitial = false;
		manager.fullscreenAd = fullscreenAd;
		// The shared callback is attached before showing so dismiss clears the ad and informs
		// native code.
		manager.fullscreenAd.setCallback(manager.admobEventListener);
		if (manager.showRequested) {
			manager.showAdmobFullscreen();
		}
		manager.markLoadFinished(true);
	}
}
