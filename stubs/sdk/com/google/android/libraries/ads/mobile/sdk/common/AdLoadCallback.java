// Stand-in for Google Mobile Ads (next-gen) AdLoadCallback (ad service, not rebuilt).
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
  void onAdLoaded(T ad);
  void onAdFailedToLoad(LoadAdError error);
}
