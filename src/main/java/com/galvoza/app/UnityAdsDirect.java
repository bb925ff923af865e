/*
 * Serves direct Unity Ads rewarded video, used by RewardedAds as its third source. It initializes
 * the SDK once with the backend game_id, loads one ad for the configured placement, and shows it
 * with server id userId~entry. inited guards initialize, loading blocks overlapping loads, and
 * ready marks a loaded ad that show uses up. loadOnce is used both to warm up and to refill:
 * before the SDK is initialized it calls init instead, and init's success callback then calls
 * loadOnce.
 */
package com.galvoza.app;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.PlayerMetaData;

/**
 * Unity Ads 直连(第 3 家)。凭据 unityads.{game_id,unit} 由后台下发;
 * 未填或包里没有 Unity Ads SDK 时整体跳过。奖励达成回调 MainActivity.onRewardedEarned()。
 */
public class UnityAdsDirect {
  private static final String TAG = "TWDBG";
  private final MainActivity act;
  private boolean inited = false;
  private boolean loading = false;
  /**
   * Set only by a successful load and cleared when show uses the ad or a load fails.
   */
  private boolean ready = false;

  public UnityAdsDirect(MainActivity a) { this.act = a; }

  private String gameId()   { return AdNetworks.cred(act, "unityads", "game_id"); }
  private String placement(){ return AdNetworks.cred(act, "unityads", "unit"); }

  /** 后台填了 game_id+unit 且包里有 Unity Ads SDK。 */
  public boolean available() {
    // Reads credentials on each call, so loadOnce and isReady follow current backend values; the
    // hasClass check lets builds without the Unity Ads SDK skip this source.
    return !gameId().isEmpty() && !placement().isEmpty()
        && AdNetworks.hasClass("com.unity3d.ads.UnityAds");
  }

  /** 初始化 SDK(只做一次),成功后预加载。不可用时直接返回。 */
  public void init() {
    // inited is set before initialize so init starts once; a failed init clears it to be retried.
    if (inited || !available()) return;
    inited = true;
    try {
      UnityAds.initialize(act.getApplicationContext(), gameId(), false,
          new IUnityAdsInitializationListener() {
        @Override public void onInitializationComplete() {
          Log.i(TAG, "UnityAds 直连初始化成功"); loadOnce();
        }
        @Override public void onInitializationFailed(UnityAds.UnityAdsInitializationError e, String m) {
          inited = false;
          Log.w(TAG, "UnityAds 直连初始化失败: " + e + " " + m);
        }
      });
    } catch (Throwable t) { Log.w(TAG, "UnityAds init ex: " + t.getMessage()); }
  }

  public void loadOnce() {
    if (loading || ready || !available()) return;
    // While initialization is pending, init returns at once because inited is set, so repeated
    // calls start no new initialize; the first load then comes from onInitializationComplete.
    if (!UnityAds.isInitialized()) { init(); return; }
    loading = true;
    try {
      UnityAds.load(placement(), new IUnityAdsLoadListener() {
        @Override public void onUnityAdsAdLoaded(String p) { loading = false; ready = true;
          Log.i(TAG, "UnityAds 直连广告已就绪"); }
        @Override public void onUnityAdsFailedToLoad(String p, UnityAds.UnityAdsLoadError e, String m) {
          loading = false; ready = false;
          Log.w(TAG, "UnityAds 直连加载失败: " + e + " " + m);
        }
      });
    } catch (Throwable t) { loading = false; Log.w(TAG, "UnityAds load ex: " + t.getMessage()); }
  }

  /**
   * Re-checks available(), so an ad that is already loaded counts as not ready once the backend
   * removes the credentials.
   */
  public boolean isReady() { return ready && available(); }

  /** 展示并在观看完成时回调奖励;consume-on-use,结束后补位预加载。 */
  public boolean show(final Activity a, String uid, String entry) {
    // When nothing is ready, a load is started for next time and false lets RewardedAds report
    // that no ad was shown.
    if (!isReady()) { loadOnce(); return false; }
    ready = false;   // consume-on-use
    // 通过 PlayerMetaData 设置 server id = userId~entry,供 S2S 回调识别;失败仍照播
    try {
      String u = uid == null ? "" : uid.trim();
      // E.g. uid null with entry " " gives server id ~daily.
      String e = (entry == null || entry.trim().isEmpty()) ? "daily" : entry.trim();
      PlayerMetaData pmd = new PlayerMetaData(act.getApplicationContext());
      pmd.setServerId(u + "~" + e);
      pmd.commit();
    } catch (Throwable st) {
      Log.w(TAG, "UnityAds sid 设置失败(仍照播,但可能发不出币): " + st.getMessage());
    }
    // Returns true once the show is posted to the UI thread; a show failure is seen only in the
    // listener, which then reloads.
    a.runOnUiThread(() -> {
      try {
        UnityAds.show(a, placement(), new IUnityAdsShowListener() {
          @Override public void onUnityAdsShowFailure(String p, UnityAds.UnityAdsShowError e, String m) {
            Log.w(TAG, "UnityAds 展示失败: " + e + " " + m); loadOnce(); }
          @Override public void onUnityAdsShowStart(String p) {}
          @Override public void onUnityAdsShowClick(String p) {}
          @Override public void onUnityAdsShowComplete(String p, UnityAds.UnityAdsShowCompletionState s) {
            // Only a COMPLETED state grants the reward; any other completion state still reaches
            // the refill below.
            if (s == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
              Log.i(TAG, "UnityAds 直连观看完成");
              act.onRewardedEarned();
            }
            loadOnce();   // 补位下一条
          }
        });
      } catch (Throwable t) { Log.w(TAG, "UnityAds show ex: " + t.getMessage()); }
    });
    return true;
  }
}
