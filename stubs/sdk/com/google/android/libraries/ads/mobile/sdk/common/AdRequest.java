// Stand-in for Google Mobile Ads (next-gen) AdRequest (ad service, not rebuilt): holds the ad unit.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class AdRequest {
  private final String adUnitId;
  private AdRequest(String adUnitId) { this.adUnitId = adUnitId; }
  public String getAdUnitId() { return adUnitId; }

  public static final class Builder {
    private final String adUnitId;
    public Builder(String adUnitId) { this.adUnitId = adUnitId; }
    public AdRequest build() { return new AdRequest(adUnitId); }
  }
}
