// Stand-in for LevelPlay's LevelPlayAdInfo (ad service, not rebuilt): carries nothing.
package com.unity3d.mediation;

public final class LevelPlayAdInfo {}
