/*
 * Runs rewarded video from three sources in a fixed order: LevelPlay mediation first, a direct
 * AdMob rewarded ad second, and the UnityAdsDirect wrapper third. Each source sends a finished
 * view to MainActivity.onRewardedEarned(). init binds the signed-in userId and, once LevelPlay
 * reports success, preloads all three sources together. show picks the first ready source, uses up
 * its ad and starts preloads to refill the others. The boolean flags keep each SDK initialized at
 * most once and allow at most one load in flight per source.
 */
package com.galvoza.app;

import android.app.Activity;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.ServerSideVerificationOptions;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

/**
 * 激励视频广告：LevelPlay 聚合为主，AdMob 直连为第 2 家，Unity Ads 直连为第 3 家。
 * 奖励达成统一回调 MainActivity.onRewardedEarned()；结算归属由服务端按 userId~entry 判定。
 */
public class RewardedAds {

  /**
   * Log tag shared with UnityAdsDirect, so logs from all ad sources can be filtered together.
   */
  private static final String TAG = "TWDBG";

  // ================= 凭据（后台下发，缺省用占位值）=================
  private String appKey()    { return AdNetworks.credOr(act, "levelplay", "app_key", APP_KEY_FALLBACK); }
  /**
   * The credential getters are re-read on every call rather than cached, so a value pushed from
   * the backend later is seen by the next init, load or configured() check.
   */
  private String adUnit()    { return AdNetworks.credOr(act, "levelplay", "unit",     AD_UNIT_FALLBACK); }
  private static final String AD_UNIT_FALLBACK = "YOUR_LEVELPLAY_AD_UNIT";
  private static final String APP_KEY_FALLBACK = "YOUR_LEVELPLAY_APP_KEY";

  // ================= AdMob 直连 =================
  private String admobAppId()  { return AdNetworks.cred(act, "admob", "app_id"); }
  /**
   * Unlike the LevelPlay getters these take no fallback value; initAdmob and loadAdmobOnce treat
   * an empty result as not configured and skip.
   */
  private String admobAdUnit() { return AdNetworks.cred(act, "admob", "unit"); }
  /**
   * Holds at most one preloaded AdMob ad; non-null means ready, and showAdmob clears it before
   * showing so the same ad is not shown twice.
   */
  private RewardedAd admobAd;
  private boolean admobInited = false;      // AdMob SDK MobileAds.initialize 是否已调用
  private boolean admobLoading = false;     // 正在 preload，此轮跳过重叠触发

  /**
   * Host activity, used as the Context for SDK setup and as the reward target for all three
   * sources.
   */
  private final MainActivity act;
  /**
   * Stays null until createAndLoad runs after a successful LevelPlay init with a non-empty unit,
   * so every reader checks it for null first.
   */
  private LevelPlayRewardedAd rewardedAd;
  private UnityAdsDirect unityDirect;   // Unity Ads 直连(第 3 家)
  /**
   * Set only after all checks in init pass and before the async LevelPlay.init, so init starts at
   * most once per instance; show calls init only while this is still false.
   */
  private boolean sdkInited = false;
  /**
   * True while a LevelPlay load is in flight; onAdLoaded or onAdLoadFailed clears it, and loadOnce
   * refuses to start another load while it is set.
   */
  private boolean loading = false;
  private String userId = "";            // init 时绑定的 userId

  public RewardedAds(MainActivity a) {
    this.act = a;
  }

  /** 初始化 LevelPlay 并预加载一条 rewarded。
   *  后台停用、App Key 为空或未登录（无 userId）时跳过。 */
  public void init(String uid) {
    // Each early return below leaves sdkInited false, so a later init or show call tries again
    // once the backend enables LevelPlay or the user signs in.
    if (sdkInited) return;
    if (AdNetworks.explicitlyOff(act, "levelplay")) { Log.i(TAG, "LevelPlay 已被后台停用,跳过"); return; }
    String key = appKey();
    if (key.isEmpty()) return;
    if (uid == null || uid.trim().isEmpty()) {
      Log.i(TAG, "rewarded init 跳过:未登录(无 userId,S2S 回调会无主)");
      return;
    }
    sdkInited = true;
    userId = uid.trim();

    try {
      // userId 绑定到 LevelPlay，供 S2S 回调识别用户
      LevelPlayInitRequest req = new LevelPlayInitRequest.Builder(key)
          .withUserId(userId)
          .build();

      // The AdMob and Unity preloads start only from onInitSuccess, so if LevelPlay init fails
      // they wait until show triggers them.
      LevelPlay.init(act, req, new LevelPlayInitListener() {
        @Override public void onInitSuccess(LevelPlayConfiguration cfg) {
          Log.i(TAG, "LevelPlay init success");
          createAndLoad();
          loadAdmobOnce();                  // 第 2 家与 LevelPlay 同批预热
          unity().loadOnce();               // 第 3 家与 LevelPlay 同批预热
        }
        @Override public void onInitFailed(LevelPlayInitError e) {
          Log.w(TAG, "LevelPlay init failed: " + e.getErrorMessage());
        }
      });
    } catch (Throwable t) {
      Log.w(TAG, "LevelPlay init ex: " + t.getMessage());
    }
  }

  /**
   * Builds the LevelPlay rewarded object and a listener that drives its reload cycle: a failed
   * load falls through to preloading AdMob, a close preloads the next LevelPlay ad, and a reward
   * goes to the activity.
   */
  private void createAndLoad() {
    final String unit = adUnit();
    if (unit.isEmpty()) return;
    try {
      rewardedAd = new LevelPlayRewardedAd(unit);
      rewardedAd.setListener(new LevelPlayRewardedAdListener() {
        @Override public void onAdLoaded(LevelPlayAdInfo i) {
          loading = false;
          Log.i(TAG, "rewarded loaded");
        }
        @Override public void onAdLoadFailed(LevelPlayAdError e) {
          loading = false;
          Log.w(TAG, "rewarded load failed: " + e.getErrorMessage());
          // LevelPlay 加载失败 → 预热 AdMob 第 2 家
          loadAdmobOnce();
        }
        @Override public void onAdDisplayFailed(LevelPlayAdError e, LevelPlayAdInfo i) {
          Log.w(TAG, "rewarded display failed: " + e.getErrorMessage());
        }
        @Override public void onAdRewarded(LevelPlayReward r, LevelPlayAdInfo i) {
          // 奖励达成
          Log.i(TAG, "rewarded earned: " + r.getName());
          act.onRewardedEarned();
        }
        @Override public void onAdClosed(LevelPlayAdInfo i) {
          loadOnce();                       // 预加载下一条
        }
        @Override public void onAdClicked(LevelPlayAdInfo i) {}
        @Override public void onAdDisplayed(LevelPlayAdInfo i) {}
      });
      // The listener is attached before the first load so that the load result cannot be missed.
      loadOnce();
    } catch (Throwable t) {
      Log.w(TAG, "createAndLoad ex: " + t.getMessage());
    }
  }

  /**
   * Returns if no ad object exists yet or a load is running; otherwise it sets loading before
   * loadAd, so a second call made before the callback arrives is ignored.
   */
  private void loadOnce() {
    if (rewardedAd == null || loading) return;
    loading = true;
    rewardedAd.loadAd();
  }

  // ================= AdMob 直连第 2 家 =================
  // 初始化 AdMob SDK（只做一次）；未配置 app_id 时跳过。
  private void initAdmob() {
    if (admobInited) return;
    // Set before the app_id check, so the app_id is looked up only once per instance and
    // MobileAds.initialize is tried at most once.
    admobInited = true;
    try {
      String appId = admobAppId();
      if (appId.isEmpty()) { Log.i(TAG, "AdMob 直连未配置(后台没填 app_id),跳过"); return; }
      InitializationConfig cfg = new InitializationConfig.Builder(appId).build();
      MobileAds.initialize(act.getApplicationContext(), cfg);
      Log.i(TAG, "AdMob 直连 SDK 初始化");
    } catch (Throwable t) { Log.w(TAG, "AdMob init ex: " + t.getMessage()); }
  }

  // 按需 preload AdMob 第 2 家。
  // admobLoading 防同轮重叠；admobAd 已 preload 不重触发；后台未启用跳过。
  private void loadAdmobOnce() {
    if (admobLoading || admobAd != null) return;
    if (!AdNetworks.enabled(act, "admob")) return;
    // 包里没有 AdMob SDK 时直接跳过
    if (!AdNetworks.hasClass("com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd")) {
      Log.i(TAG, "包里没有 AdMob SDK,直连跳过"); return; }
    // initAdmob does nothing after its first call, so calling it on every preload costs little.
    initAdmob();
    // Raised before the unit lookup, so every exit path below (empty unit, either callback,
    // exception) must clear it, or later preloads would all return early.
    admobLoading = true;
    try {
      String unit = admobAdUnit();
      if (unit.isEmpty()) { admobLoading = false; return; }
      AdRequest req = new AdRequest.Builder(unit).build();
      RewardedAd.load(req, new AdLoadCallback<RewardedAd>() {
        @Override public void onAdLoaded(RewardedAd a) { admobLoading = false; admobAd = a;
          Log.i(TAG, "AdMob 直连广告已就绪"); }
        @Override public void onAdFailedToLoad(LoadAdError e) { admobLoading = false;
          Log.w(TAG, "AdMob 直连加载失败: " + (e != null ? e.getMessage() : "?")); }
      });
    } catch (Throwable t) { admobLoading = false; Log.w(TAG, "AdMob load ex: " + t.getMessage()); }
  }

  // 展示 AdMob 第 2 家。consume-on-use；show 后 preload 下一条。
  // show 前设置 SSV：userId + custom_data=userId~entry；设置失败仍照播，但可能发不出币。
  private boolean showAdmob(final Activity a, String uid, String entry) {
    if (admobAd == null) return false;   // 无广告
    final RewardedAd ad = admobAd;
    admobAd = null;                       // consume-on-use
    try {
      final String u = uid == null ? "" : uid.trim();
      // Empty or missing entry becomes daily, as in show; e.g. uid " 42 " with entry null gives
      // SSV userId 42 and custom data 42~daily.
      final String eKey = (entry == null || entry.trim().isEmpty()) ? "daily" : entry.trim();
      ad.setServerSideVerificationOptions(new ServerSideVerificationOptions(u, u + "~" + eKey));
    } catch (Throwable t2) {
      Log.w(TAG, "AdMob SSV 设置失败(仍照播,但可能发不出币): " + t2.getMessage());
    }
    // Only the show itself runs on the UI thread; the method returns true right after posting, so
    // true means a show was scheduled, not that it played.
    a.runOnUiThread(() -> {
      try {
        ad.show(a, reward -> {
          Log.i(TAG, "AdMob 直连奖励达成: " + reward.getAmount());
          act.onRewardedEarned();
        });
      } catch (Throwable t) { Log.w(TAG, "AdMob show ex: " + t.getMessage()); }
      // Runs right after show is called, and because admobAd was already cleared, the null check
      // in loadAdmobOnce lets the next preload through.
      loadAdmobOnce();   // preload 下一条
    });
    return true;
  }

  /** Unity Ads 直连包装(第 3 家)，按需创建。 */
  private UnityAdsDirect unity() {
    if (unityDirect == null) unityDirect = new UnityAdsDirect(act);
    return unityDirect;
  }

  // ================= 查询入口 =================
  public boolean configured() {
    if (AdNetworks.explicitlyOff(act, "levelplay")) {
      return AdNetworks.enabled(act, "admob")
          || AdNetworks.enabled(act, "unityads");
    }
    // && binds tighter than ||, so this reads as (key non-empty and unit non-empty) or AdMob
    // enabled or Unity Ads enabled.
    return !appKey().isEmpty() && !adUnit().isEmpty()
        || AdNetworks.enabled(act, "admob")
        || AdNetworks.enabled(act, "unityads");
  }
  /**
   * Calls unity(), so asking for readiness may create the Unity wrapper; it starts no loads.
   */
  public boolean isReady() {
    return (rewardedAd != null && rewardedAd.isAdReady()) || admobAd != null || unity().isReady();
  }

  // ================= show =================
  // 优先 LevelPlay，其次 AdMob，最后 Unity Ads；entry 缺省为 daily，
  // customData = entry 随展示带给 S2S 回调。
  public boolean show(final Activity a, String uid) { return show(a, uid, "daily"); }
  /**
   * If no source is ready it returns false after starting refills. Each path that shows an ad also
   * preloads the sources it did not use.
   */
  public boolean show(final Activity a, String uid, String entry) {
    // If init skips here (no userId, LevelPlay off), rewardedAd stays null and only the AdMob and
    // Unity paths below can show.
    if (!sdkInited) init(uid);   // 未 init 兜底一次

    boolean lpReady = rewardedAd != null && rewardedAd.isAdReady();
    boolean admobReady = admobAd != null;
    if (!lpReady && !admobReady) {
      // LevelPlay 与 AdMob 都未就绪 → 试 Unity Ads，否则补位预加载并返回 false
      if (unity().show(a, uid, entry)) {
        Log.i(TAG, "本次走 Unity Ads 直连, 入口=" + entry);
        // After a Unity show only the other two sources are refilled here; the Unity wrapper
        // refills itself when its ad finishes.
        loadOnce(); loadAdmobOnce(); return true;
      }
      loadOnce(); loadAdmobOnce(); unity().loadOnce(); return false;
    }
    if (!lpReady) {
      Log.i(TAG, "本次走 AdMob 直连, 入口=" + entry);
      if (showAdmob(a, uid, entry)) { loadOnce(); return true; }  // 顺带补 LevelPlay
      loadOnce(); loadAdmobOnce(); return false;
    } else {
      Log.i(TAG, "本次走 LevelPlay 聚合, 入口=" + entry);
    }
    loadAdmobOnce();                       // LevelPlay 消费路径也补位 AdMob
    // 传入 uid 与 init 时不同（token 续期/换号）：不重跑 init，只记日志，归属交服务端判定。
    if (uid != null && !uid.trim().isEmpty() && !uid.trim().equals(userId)) {
      Log.i(TAG, "rewarded userId 与 init 时不同(token 续期或换号),照播,归属交服务端判定");
    }

    // Normalizes entry the same way as showAdmob and UnityAdsDirect, then passes it as the second
    // argument of showAd.
    final String e = (entry == null || entry.trim().isEmpty()) ? "daily" : entry.trim();
    // rewardedAd is non-null here because this branch is reached only when lpReady was true.
    a.runOnUiThread(() -> rewardedAd.showAd(a, e));
    return true;
  }
}
