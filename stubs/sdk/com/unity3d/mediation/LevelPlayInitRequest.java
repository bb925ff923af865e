// Stand-in for LevelPlay's LevelPlayInitRequest (ad service, not rebuilt): holds the app key.
package com.unity3d.mediation;

public final class LevelPlayInitRequest {
  final String appKey;
  private LevelPlayInitRequest(String appKey) { this.appKey = appKey; }

  public static final class Builder {
    private final String appKey;
    public Builder(String appKey) { this.appKey = appKey; }
    public Builder withUserId(String userId) { return this; }
    public LevelPlayInitRequest build() { return new LevelPlayInitRequest(appKey); }
  }
}
