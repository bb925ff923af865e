// Stand-in for LevelPlay's LevelPlayReward (ad service, not rebuilt): a reward name.
package com.unity3d.mediation.rewarded;

public final class LevelPlayReward {
  private final String name;
  LevelPlayReward(String name) { this.name = name; }
  public String getName() { return name; }
}
