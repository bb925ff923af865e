// Stand-in for Google Mobile Ads (next-gen) InitializationConfig (ad service, not rebuilt): carries nothing.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
  private InitializationConfig() {}

  public static final class Builder {
    public Builder(String applicationId) {}
    public InitializationConfig build() { return new InitializationConfig(); }
  }
}
