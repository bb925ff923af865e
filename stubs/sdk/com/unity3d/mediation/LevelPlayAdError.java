// Stand-in for LevelPlay's LevelPlayAdError (ad service, not rebuilt): a message only.
package com.unity3d.mediation;

public final class LevelPlayAdError {
  private final String message;
  public LevelPlayAdError(String message) { this.message = message; }
  public String getErrorMessage() { return message; }
}
