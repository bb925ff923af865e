// Stand-in for Google Mobile Ads (next-gen) RewardedAd (ad service, not rebuilt): loads at once, rewards once when shown, callbacks on the main thread.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * Displays nothing here: show ignores the activity and posts a reward of 1 at once, whereas the
 * SDK rewards only after the user watches a full-screen ad.
 */
public final class RewardedAd {
  private ServerSideVerificationOptions options;
  private boolean shown;

  private RewardedAd() {}

  public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
    final String unit = request.getAdUnitId();
    post(() -> {
      if (unit == null || unit.isEmpty()) callback.onAdFailedToLoad(new LoadAdError("empty ad unit"));
      else callback.onAdLoaded(new RewardedAd());
    });
  }

  public void setServerSideVerificationOptions(ServerSideVerificationOptions options) { this.options = options; }

  public ServerSideVerificationOptions getServerSideVerificationOptions() { return options; }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    if (shown) return;
    shown = true;
    post(() -> listener.onUserEarnedReward(new RewardItem(1)));
  }

  private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
