/*
 * Shows full-screen interstitial and rewarded video ads through one network, AdMob or Yandex,
 * chosen once per instance from the server region, and reports ad events to the native core.
 * getInstance builds one shared manager whose constructor initializes the chosen SDK and creates
 * the listeners that later loads attach. A show asked for before an ad is loaded sets
 * showRequested or pendingShow and starts a load, and the load callback sees the flag and shows
 * the ad. The loading flags stop duplicate loads, and tryBeginShow lets one early load failure
 * wait for SDK initialization, which then replays the show through showPendingAd.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;
import com.kb.mobfree.R;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.ArrayList;
import java.util.List;

public class AdsManager
{
  /**
   * Created on the first getInstance call. destroyInstance clears it, so the next call builds a
   * fresh manager that reads the server region again.
   */
  private static AdsManager instance;
  /**
   * AdMob interstitial set by LoadCallback and cleared on dismissal or show failure. When AdMob is
   * active, isAdReady reports whether it is non-null.
   */
  com.google.android.gms.ads.interstitial.InterstitialAd fullscreenAd = null;
  /**
   * AdMob rewarded ad. Load methods skip while it is held, so the shared listener must null it
   * after the ad closes.
   */
  private com.google.android.gms.ads.rewarded.RewardedAd rewardAd = null;
  /**
   * One callback object shared by both AdMob ad kinds. Its being non-null is also the marker
   * initAdmob checks to avoid initializing twice.
   */
  FullScreenContentCallback admobEventListener = null;
  private InterstitialAd interstitialAd = null;
  private RewardedAd rewardedAd = null;
  private InterstitialAdEventListener interstitialListener = null;
  /**
   * Besides handling interstitial load results, its being non-null marks Yandex as already
   * initialized in initYandex.
   */
  private InterstitialAdLoadListener interstitialLoadListener = null;
  private boolean useAdmob = true;
  /**
   * Set when a reward video is requested while none is loaded. The reward load callback reads it
   * and shows the ad as soon as it arrives.
   */
  private boolean pendingShow = false;
  /**
   * Interstitial counterpart of pendingShow. It is package-private because LoadCallback reads it.
   */
  boolean showRequested = false;
  /**
   * In-flight guard shared by the AdMob and Yandex rewarded loaders. Only one network is active
   * per instance, so they never compete for it.
   */
  private boolean loading = false;
  boolean loadingInterstitial = false;
  /**
   * Last placement id passed to requestRewardVideo. It is reused when a pending reward show is
   * replayed, and on AdMob it is sent as the SSV custom data.
   */
  private int placement = 0;
  /**
   * Reset only by initAds in the constructor. It is cleared by the first finished load on the
   * active network or by a successful tryBeginShow.
   */
  private boolean canLoad = true;
  /**
   * Set only by tryBeginShow. The SDK initialization callback checks it and replays the deferred
   * show.
   */
  private boolean shouldShowAfterInit = false;
  private boolean sdkInitialized = false;
  private int rewardAttempts = 0;
  
  public AdsManager()
  {
    // Server region 2 uses Yandex ads, every other region uses AdMob
    this.useAdmob = (Utils.getServerRegion() != 2);
    // initAds runs once per instance, so a change of server region takes effect only after
    // destroyInstance and a new getInstance.
    initAds();
  }
  
  /**
   * releaseListeners detaches only the Yandex ads. AdMob ad objects are dropped together with the
   * instance.
   */
  public static void destroyInstance()
  {
    if (instance != null)
    {
      instance.releaseListeners();
      instance = null;
    }
  }
  
  public static AdsManager getInstance()
  {
    if (instance == null) {
      instance = new AdsManager();
    }
    return instance;
  }
  
  private void initAdmob()
  {
    if (this.admobEventListener != null) {
      return;
    }
    // Initialization completes asynchronously. Loads may start before the callback sets
    // sdkInitialized, which is why tryBeginShow can defer a show until then.
    MobileAds.initialize(Utils.context, status ->
    {
      Log.i("Ad", "Admob is initalized.");
      sdkInitialized = true;
      if (shouldShowAfterInit) {
        showPendingAd();
      }
    });
    List<String> testDeviceIds = new ArrayList();
    testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
    testDeviceIds.add("4FB77B26B451F2A0736F3F84E898A8FA");
    testDeviceIds.add("5df3201a-8132-458d-a1bf-d2dda48d9498");
    testDeviceIds.add("d56e814a-2293-4013-bb59-10ca1ad1abe1");
    testDeviceIds.add("c7617cc6-24a2-436f-aefa-ce50ddb885b3");
    // Devices on this list are configured as test devices for every later AdMob request.
    RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
    MobileAds.setRequestConfiguration(configuration);
    
    // Dismissal clears both ad references whichever kind was shown. Without this,
    // loadAdmobFullscreen and loadRewardAd would keep skipping because an ad is still held.
    this.admobEventListener = new FullScreenContentCallback()
    {
      @Override
      public void onAdDismissedFullScreenContent()
      {
        AdsManager.this.fullscreenAd = null;
        AdsManager.this.rewardAd = null;
        // The ad references are cleared before this check, so a later load still works even when
        // the Backgammon object is not allocated and the core gets no notice.
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            // AdActivate false undoes the true sent from onAdShowedFullScreenContent before the
            // core is told the ad closed.
            Native.AdActivate(NativeManager.Instance, false);
            Native.AdClosed(NativeManager.Instance);
          }
        });
      }
      
      @Override
      public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
      {
        AdsManager.this.fullscreenAd = null;
        AdsManager.this.rewardAd = null;
        // The core waits for the ad to close, as after a dismissal.
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            Native.AdClosed(NativeManager.Instance);
          }
        });
      }
      
      @Override
      public void onAdImpression() {}
      
      @Override
      public void onAdShowedFullScreenContent()
      {
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            Native.AdActivate(NativeManager.Instance, true);
          }
        });
      }
    };
  }
  
  private void initYandex()
  {
    if (this.interstitialLoadListener != null)
    {
      return;
    }
    // Consent flags are set inside the callback, so they are applied only once initialization
    // completes.
    com.yandex.mobile.ads.common.MobileAds.initialize(Utils.context, () ->
    {
      Log.d("Ad", "Yandex is initialized");
      AdsManager.this.sdkInitialized = true;
      com.yandex.mobile.ads.common.MobileAds.setLocationConsent(true);
      com.yandex.mobile.ads.common.MobileAds.setUserConsent(true);
      if (AdsManager.this.shouldShowAfterInit) {
        AdsManager.this.showPendingAd();
      }
    });
    this.interstitialLoadListener = new InterstitialAdLoadListener()
    {
      public void onAdFailedToLoad(AdRequestError error)
      {
        AdsManager.this.loadingInterstitial = false;
        AdsManager.this.interstitialAd = null;
        // A failed interstitial load may use the one tryBeginShow chance, so the show is retried
        // by showPendingAd after SDK initialization.
        AdsManager.this.tryBeginShow(false);
      }
      
      public void onAdLoaded(InterstitialAd ad)
      {
        AdsManager.this.interstitialAd = ad;
        AdsManager.this.interstitialAd.setAdEventListener(AdsManager.this.interstitialListener);
        AdsManager.this.loadingInterstitial = false;
        // A show asked for during the load is played now. showYandexInterstitial checks the ad
        // again on the UI thread.
        if (AdsManager.this.showRequested) {
          AdsManager.this.showYandexInterstitial();
        }
        // Passing false marks a Yandex load, so canLoad changes only when Yandex is the active
        // network.
        AdsManager.this.markLoadFinished(false);
      }
    };
    this.interstitialListener = new InterstitialAdEventListener()
    {
      public void onAdClicked() {}
      
      public void onAdDismissed()
      {
        AdsManager.this.interstitialAd = null;
        // rewardedAd is cleared too, although rewarded ads get their own listener in
        // loadRewardedAd.
        AdsManager.this.rewardedAd = null;
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            Native.AdActivate(NativeManager.Instance, false);
            Native.AdClosed(NativeManager.Instance);
          }
        });
      }
      
      public void onAdFailedToShow(AdError error)
      {
        // Clearing the reference lets the next loadInterstitial call fetch a new ad.
        AdsManager.this.interstitialAd = null;
      }
      
      public void onAdImpression(ImpressionData data) {}
      
      public void onAdShown()
      {
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            Native.AdActivate(NativeManager.Instance, true);
          }
        });
      }
    };
  }
  
  private void loadAdmobFullscreen()
  {
    // The null and loadingInterstitial checks run on the UI thread. Several calls made before a
    // load completes therefore start only one load, and LoadCallback clears the flag.
    Utils.context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if ((AdsManager.this.fullscreenAd == null) && (!AdsManager.this.loadingInterstitial))
        {
          AdsManager.this.loadingInterstitial = true;
          com.google.android.gms.ads.interstitial.InterstitialAd.load(Utils.context, Utils.context.getString(R.string.admob_interstitial_unit), new AdRequest.Builder().build(), new LoadCallback(AdsManager.this));
        }
      }
    });
  }
  
  private void loadRewardAd()
  {
    // Reached from showAdmobReward on the UI thread. The flag is set before the load starts, so
    // overlapping requests return here.
    if ((this.rewardAd != null) || (this.loading)) {
      return;
    }
    this.loading = true;
    com.google.android.gms.ads.rewarded.RewardedAd.load(Utils.context, Utils.context.getString(R.string.admob_rewarded_unit), new AdRequest.Builder().build(), new RewardedAdLoadCallback()
    {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError)
      {
        AdsManager.this.rewardAd = null;
        Log.i("Ads", "Reward video is loaded with error: " + loadAdError.toString());
        AdsManager.this.loading = false;
        // If the show is deferred to SDK initialization the core is not told anything. Otherwise
        // AdClosed tells it that no reward video will play.
        if (AdsManager.this.tryBeginShow(true)) {
          return;
        }
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            Native.AdClosed(NativeManager.Instance);
          }
        });
      }
      
      @Override
      public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd rewardedAd)
      {
        AdsManager.this.loading = false;
        AdsManager.this.rewardAd = rewardedAd;
        AdsManager.this.rewardAd.setFullScreenContentCallback(AdsManager.this.admobEventListener);
        // The placement is written as decimal text, so placement 3 becomes "3". It is taken when
        // the load finishes, after requestRewardVideo has stored it.
        ServerSideVerificationOptions ssvHandler = new ServerSideVerificationOptions.Builder().setCustomData(String.valueOf(AdsManager.this.placement)).build();
        AdsManager.this.rewardAd.setServerSideVerificationOptions(ssvHandler);
        if (AdsManager.this.pendingShow) {
          // requestRewardVideo goes back through the UI thread and, now that rewardAd is set,
          // shows the ad instead of loading again.
          AdsManager.this.requestRewardVideo(AdsManager.this.placement);
        }
        AdsManager.this.markLoadFinished(true);
      }
    });
  }
  
  private void loadInterstitial() {
    Utils.context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if ((AdsManager.this.loadingInterstitial) || (AdsManager.this.interstitialAd != null)) {
          return;
        }
        // A new loader is made for every request, and the shared load listener receives the
        // result.
        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(Utils.context);
        interstitialAdLoader.setAdLoadListener(AdsManager.this.interstitialLoadListener);

        AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(Utils.context.getString(R.string.yandex_interstitial_unit)).build();
        interstitialAdLoader.loadAd(adRequestConfiguration);
        // The flag is set in the same UI-thread run as the request, so the next queued run sees it
        // and returns.
        AdsManager.this.loadingInterstitial = true;
      }
    });
  }
  
  private void loadRewardedAd() {
    if (this.loading) {
      return;
    }
    this.loading = true;
    
    if (this.rewardedAd != null) {
      return;
    }
    RewardedAdLoader rewardedAdLoader = new RewardedAdLoader(Utils.context);
    rewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener()
    {
      public void onAdFailedToLoad(AdRequestError error)
      {
        AdsManager.this.rewardedAd = null;
        AdsManager.this.loading = false;
        // AdClosed is sent only when tryBeginShow does not defer the show to SDK initialization.
        if (!AdsManager.this.tryBeginShow(false) && Backgammon.isAllocated()) {
          Backgammon.getInstance().execute(new Runnable()
          {
            public void run()
            {
              Native.AdClosed(NativeManager.Instance);
            }
          });
        }
        Log.i("Ad", "Reward video is loaded with error: " + error.toString());
      }
      
      public void onAdLoaded(RewardedAd ad)
      {
        AdsManager.this.loading = false;
        AdsManager.this.rewardedAd = ad;
        
        // Each loaded rewarded ad gets its own listener, separate from interstitialListener.
        AdsManager.this.rewardedAd.setAdEventListener(new RewardedAdEventListener()
        {
          public void onAdClicked() {}
          
          public void onAdDismissed()
          {
            AdsManager.this.interstitialAd = null;
            AdsManager.this.rewardedAd = null;
            AdsManager.this.pendingShow = false;
            // A new rewarded ad is preloaded at once, so the next requestRewardVideo can usually
            // show without waiting.
            AdsManager.this.loadRewardedAd();
            if (!Backgammon.isAllocated()) {
              return;
            }
            Backgammon.getInstance().execute(new Runnable()
            {
              public void run()
              {
                Native.AdClosed(NativeManager.Instance);
              }
            });
          }
          
          public void onAdFailedToShow(AdError error)
          {
            // The failed ad is dropped and the core told it closed, as after a dismissal.
            AdsManager.this.rewardedAd = null;
            AdsManager.this.pendingShow = false;
            if (!Backgammon.isAllocated()) {
              return;
            }
            Backgammon.getInstance().execute(new Runnable()
            {
              public void run()
              {
                Native.AdClosed(NativeManager.Instance);
              }
            });
          }
          
          public void onAdImpression(ImpressionData data) {}
          
          public void onAdShown() {}
          
          public void onRewarded(Reward reward)
          {
            Log.i("Ads", "The user earned a reward.");
            if (!Backgammon.isAllocated()) {
              return;
            }
            Backgammon.getInstance().execute(new Runnable()
            {
              public void run()
              {
                // The third argument is true here and false in the AdMob reward path.
                Native.RewardVideoHasBeenWatched(NativeManager.Instance, true, true);
              }
            });
          }
        });
        if (AdsManager.this.pendingShow) {
          // pendingShow stays set until this ad's dismissal or show-failure callback clears it.
          AdsManager.this.rewardedAd.show(Utils.context);
        }
        AdsManager.this.markLoadFinished(false);
      }
    });

    // The request is sent only after the listener is attached, so no result can arrive unhandled.
    AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(Utils.context.getString(R.string.yandex_rewarded_unit)).build();
    rewardedAdLoader.loadAd(adRequestConfiguration);
  }
  
  final void showAdmobFullscreen() {
    Utils.context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Records whether the show must wait. For example, with no ad the flag becomes true and a
        // load starts. LoadCallback then calls back here, finds the ad, resets the flag to false
        // and shows it.
        AdsManager.this.showRequested = (AdsManager.this.fullscreenAd == null);
        if (AdsManager.this.fullscreenAd == null) {
          AdsManager.this.loadAdmobFullscreen();
          return;
        }
        AdsManager.this.fullscreenAd.show(Utils.context);
      }
    });
  }
  
  /**
   * Preloads an interstitial on the active network without showing it.
   */
  public void loadAd()
  {
    if (this.useAdmob)
    {
      loadAdmobFullscreen();
      return;
    }
    loadInterstitial();
  }
  
  private void showAdmobReward()
  {
    // Runs on the UI thread from requestRewardVideo. A missing ad turns the call into a load, and
    // the load callback shows it.
    if (this.rewardAd == null)
    {
      this.pendingShow = true;
      loadRewardAd();
      return;
    }
    this.rewardAd.show(Utils.context, new OnUserEarnedRewardListener()
    {
      @Override
      public void onUserEarnedReward(RewardItem reward)
      {
        Log.i("Ads", "The user earned a reward.");
        if (!Backgammon.isAllocated()) {
          return;
        }
        Backgammon.getInstance().execute(new Runnable()
        {
          public void run()
          {
            Native.RewardVideoHasBeenWatched(NativeManager.Instance, true, false);
          }
        });
      }
    });
  }
  
  /**
   * Only the Yandex ads have listeners to detach. Nulling them lets load methods start fresh.
   */
  public void releaseListeners()
  {
    if (this.interstitialAd != null)
    {
      this.interstitialAd.setAdEventListener(null);
      this.interstitialAd = null;
    }
    
    if (this.rewardedAd != null)
    {
      this.rewardedAd.setAdEventListener(null);
      this.rewardedAd = null;
    }
  }
  
  private void showYandexInterstitial()
  {
    Utils.context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Same wait-or-show pattern as showAdmobFullscreen, with the Yandex interstitial load
        // listener replaying the call.
        AdsManager.this.showRequested = (AdsManager.this.interstitialAd == null);
        if (AdsManager.this.interstitialAd == null) {
          AdsManager.this.loadInterstitial();
          return;
        }
        AdsManager.this.interstitialAd.show(Utils.context);
      }
    });
  }
  
  private void showYandexReward()
  {
    if (this.rewardedAd == null)
    {
      this.pendingShow = true;
      loadRewardedAd();
      return;
    }
    this.rewardedAd.show(Utils.context);
  }
  
  /**
   * Called from the SDK initialization callbacks. If both flags are set, the reward video wins and
   * the interstitial request stays pending.
   */
  private void showPendingAd() {
    if (this.pendingShow)
    {
      requestRewardVideo(this.placement);
      return;
    }
    if (this.showRequested) {
      showAd();
    }
  }
  
  public void resetPendingShow()
  {
    this.pendingShow = false;
  }
  
  public void resetShowState()
  {
    this.pendingShow = false;
    this.showRequested = false;
  }
  
  // Succeeds at most once, before the SDK has started; the pending ad is then shown when the SDK
  // reports initialization
  boolean tryBeginShow(boolean checkOnly)
  {
    // Returns true at most once per instance: canLoad is cleared and rewardAttempts becomes 1, and
    // both checks then fail. Once the SDK has started no initialization is left to wait for. The
    // argument is not read.
    if (!this.canLoad || this.sdkInitialized) return false;
    if (this.rewardAttempts == 1) return false;
    this.canLoad = false;
    this.shouldShowAfterInit = true;
    this.rewardAttempts += 1;
    return true;
  }
  
  /**
   * Reports only interstitial readiness on the active network. Rewarded ads are not considered.
   */
  public boolean isAdReady()
  {
    if (this.useAdmob) return this.fullscreenAd != null;
    return this.interstitialAd != null;
  }
  
  public void requestRewardVideo(int placementId)
  {
    // Stored before posting, so the SSV data and any later replay from a load callback or
    // showPendingAd use this id.
    this.placement = placementId;
    
    Utils.context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (AdsManager.this.useAdmob)
        {
          AdsManager.this.showAdmobReward();
          return;
        }
        AdsManager.this.showYandexReward();
      }
    });
  }
  
  public void showAd()
  {
    if (this.useAdmob)
    {
      showAdmobFullscreen();
      return;
    }
    showYandexInterstitial();
  }
  
  void markLoadFinished(boolean fromAdmob)
  {
    // Clears canLoad only when the finished load belongs to the active network.
    if ((this.useAdmob != fromAdmob) || (!this.canLoad)) return;
    // After this, tryBeginShow always returns false, so later reward load failures send AdClosed
    // straight away instead of waiting for initialization.
    this.canLoad = false;
  }
  
  private void initAds()
  {
    // Set before either SDK starts, so a failure in the first load can still use tryBeginShow.
    this.canLoad = true;
    if (this.useAdmob)
    {
      initAdmob();
      return;
    }
    initYandex();
  }
}
