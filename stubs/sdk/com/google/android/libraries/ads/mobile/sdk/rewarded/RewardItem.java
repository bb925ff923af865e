// Stand-in for Google Mobile Ads (next-gen) RewardItem (ad service, not rebuilt): an amount.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public final class RewardItem {
  private final int amount;
  RewardItem(int amount) { this.amount = amount; }
  public int getAmount() { return amount; }
}
