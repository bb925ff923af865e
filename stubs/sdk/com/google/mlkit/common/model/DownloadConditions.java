// Stand-in for ML Kit's DownloadConditions (on-device model service, not rebuilt): no conditions.
package com.google.mlkit.common.model;

public final class DownloadConditions {
  private DownloadConditions() {}

  public static final class Builder {
    public DownloadConditions build() { return new DownloadConditions(); }
  }
}
