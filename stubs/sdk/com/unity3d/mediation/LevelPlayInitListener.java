// Stand-in for LevelPlay's LevelPlayInitListener (ad service, not rebuilt).
package com.unity3d.mediation;

public interface LevelPlayInitListener {
  void onInitSuccess(LevelPlayConfiguration configuration);
  void onInitFailed(LevelPlayInitError error);
}
