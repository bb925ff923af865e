// Stand-in for LevelPlay's LevelPlay entry point (ad service, not rebuilt): init answers on the main thread from the app key.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class LevelPlay {
  private LevelPlay() {}

  public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
    final String key = request.appKey;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (key != null && !key.trim().isEmpty()) listener.onInitSuccess(new LevelPlayConfiguration());
      else listener.onInitFailed(new LevelPlayInitError("empty app key"));
    });
  }
}
