// Stand-in for LevelPlay's LevelPlayConfiguration (ad service, not rebuilt): carries nothing.
package com.unity3d.mediation;

public final class LevelPlayConfiguration {}
