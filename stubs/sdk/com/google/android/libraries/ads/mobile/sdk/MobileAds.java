// Stand-in for Google Mobile Ads (next-gen) MobileAds (ad service, not rebuilt): initialize does nothing.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

public final class MobileAds {
  private MobileAds() {}
  public static void initialize(Context context, InitializationConfig config) {}
}
