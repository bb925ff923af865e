// Stand-in for Unity Ads' UnityAds (ad service, not rebuilt): init/load/show answer on the main thread from the ids passed in.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays nothing here. Once initialized, show ignores the activity and, for any non-empty
 * placement, reports start and then COMPLETED, never SKIPPED or a click. Unity Ads instead
 * presents a full-screen ad that the user may skip or tap.
 */
public final class UnityAds {
  public enum UnityAdsInitializationError { INVALID_ARGUMENT }
  public enum UnityAdsLoadError { NOT_INITIALIZED, INVALID_ARGUMENT }
  public enum UnityAdsShowError { NOT_INITIALIZED, INVALID_ARGUMENT }
  public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

  private static volatile boolean initialized;

  private UnityAds() {}

  public static void initialize(Context context, String gameId, boolean testMode,
      IUnityAdsInitializationListener listener) {
    post(() -> {
      if (gameId == null || gameId.isEmpty()) {
        if (listener != null) listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
        return;
      }
      initialized = true;
      if (listener != null) listener.onInitializationComplete();
    });
  }

  public static boolean isInitialized() { return initialized; }

  public static void load(String placementId, IUnityAdsLoadListener listener) {
    final boolean init = initialized;
    post(() -> {
      if (!init) listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NOT_INITIALIZED, "not initialized");
      else if (placementId == null || placementId.isEmpty())
        listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "empty placement");
      else listener.onUnityAdsAdLoaded(placementId);
    });
  }

  public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
    final boolean init = initialized;
    post(() -> {
      if (!init) listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized");
      else if (placementId == null || placementId.isEmpty())
        listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INVALID_ARGUMENT, "empty placement");
      else {
        listener.onUnityAdsShowStart(placementId);
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
      }
    });
  }

  private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
