// Stand-in for LevelPlay's LevelPlayInitError (ad service, not rebuilt): a message only.
package com.unity3d.mediation;

public final class LevelPlayInitError {
  private final String message;
  LevelPlayInitError(String message) { this.message = message; }
  public String getErrorMessage() { return message; }
}
