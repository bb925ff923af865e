// Stand-in for Google Mobile Ads (next-gen) OnUserEarnedRewardListener (ad service, not rebuilt).
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public interface OnUserEarnedRewardListener {
  void onUserEarnedReward(RewardItem reward);
}
