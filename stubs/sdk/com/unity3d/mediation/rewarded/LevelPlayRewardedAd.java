// Stand-in for LevelPlay's LevelPlayRewardedAd (ad service, not rebuilt): loads at once, plays once per load, callbacks on the main thread.
package com.unity3d.mediation.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public final class LevelPlayRewardedAd {
  private final String adUnitId;
  private LevelPlayRewardedAdListener listener;
  private boolean ready;

  public LevelPlayRewardedAd(String adUnitId) { this.adUnitId = adUnitId; }

  public void setListener(LevelPlayRewardedAdListener listener) { this.listener = listener; }

  /**
   * Any non-empty ad unit loads here; LevelPlay fetches over the network and may fail.
   */
  public void loadAd() {
    post(() -> {
      if (adUnitId == null || adUnitId.isEmpty()) {
        if (listener != null) listener.onAdLoadFailed(new LevelPlayAdError("empty ad unit"));
        return;
      }
      ready = true;
      if (listener != null) listener.onAdLoaded(new LevelPlayAdInfo());
    });
  }

  public boolean isAdReady() { return ready; }

  /**
   * Activity and placement are ignored; LevelPlay displays the ad on the activity.
   */
  public void showAd(Activity activity, String placementName) {
    final boolean had = ready;
    ready = false;
    post(() -> {
      LevelPlayRewardedAdListener l = listener;
      if (l == null) return;
      LevelPlayAdInfo info = new LevelPlayAdInfo();
      if (!had) { l.onAdDisplayFailed(new LevelPlayAdError("ad not ready"), info); return; }
      l.onAdDisplayed(info);
      l.onAdRewarded(new LevelPlayReward("Reward"), info);
      l.onAdClosed(info);
    });
  }

  private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
