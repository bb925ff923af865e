// Stand-in for LevelPlay's LevelPlayRewardedAdListener (ad service, not rebuilt).
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayRewardedAdListener {
  void onAdLoaded(LevelPlayAdInfo info);
  void onAdLoadFailed(LevelPlayAdError error);
  void onAdDisplayed(LevelPlayAdInfo info);
  void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info);
  void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo info);
  void onAdClosed(LevelPlayAdInfo info);
  /**
   * The stub ad never calls this; LevelPlay does on clicks.
   */
  void onAdClicked(LevelPlayAdInfo info);
}
