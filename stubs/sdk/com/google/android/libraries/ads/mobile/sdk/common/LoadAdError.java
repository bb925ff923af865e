// Stand-in for Google Mobile Ads (next-gen) LoadAdError (ad service, not rebuilt): a message only.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {
  private final String message;
  public LoadAdError(String message) { this.message = message; }
  public String getMessage() { return message; }
}
