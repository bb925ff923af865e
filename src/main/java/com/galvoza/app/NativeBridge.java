/*
 * Exposes MainActivity to the page's JavaScript; the page calls these methods on a WebView
 * background thread. getDeviceInfo builds one JSON object from the activity's ids and the
 * FraudCheck results. onTabChanged, setNavVisible and showRewardedAd move onto the UI thread with
 * runOnUiThread, while the other calls forward directly and leave threading to MainActivity. The
 * single activity reference is the only state.
 */
package com.galvoza.app;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** 网页调用原生的 JSBridge（@JavascriptInterface 在 WebView 后台线程调用） */
public class NativeBridge {
    private final MainActivity act;
    public NativeBridge(MainActivity act) { this.act = act; }

    @JavascriptInterface
    public String getDeviceInfo() {
        // All puts share one try, so an exception from any getter stops the remaining keys and the
        // object built so far is returned, e.g. a failing getIntegrityToken leaves "integrity"
        // out.
        JSONObject j = new JSONObject();
        try {
            j.put("app", 1);
            j.put("gaid", act.getGaid());
            j.put("oaid", act.getOaid());
            j.put("androidosv", act.getAndroidOsv());
            // Boolean checks are sent as 1 or 0 rather than JSON booleans.
            j.put("emu", FraudCheck.isEmulator() ? 1 : 0);
            j.put("root", FraudCheck.isRooted() ? 1 : 0);
            j.put("vpn", FraudCheck.isVpnActive(act) ? 1 : 0);
            // "sig" is "" when the signature could not be read.
            j.put("sig", FraudCheck.appSignature(act));
            j.put("hook", FraudCheck.isHooked() ? 1 : 0); // Xposed/Frida/Substrate
            j.put("debug", FraudCheck.isDebugged() ? 1 : 0); // JDWP 调试器挂载 / 等待调试
            j.put("proxy", FraudCheck.hasProxy() ? 1 : 0); // 系统 HTTP 代理
            j.put("clone", FraudCheck.isCloned(act) ? 1 : 0); // 双开/分身容器（私有目录异样）
            j.put("a11y", FraudCheck.accessibilityPackages(act)); // 已启用无障碍服务包名，无则""
            j.put("adb", FraudCheck.isAdbEnabled(act) ? 1 : 0); // 开发者模式/USB调试开
            j.put("ver", "1.0"); // 区分壳版本
            j.put("integrity", act.getIntegrityToken());
        } catch (Exception ignore) {}
        // Always returns a JSON object string, at least "{}".
        return j.toString();
    }

    /** 网页切换 tab → 同步原生下导航 */
    @JavascriptInterface
    public void onTabChanged(String sys) {
        // A null tab name is ignored instead of being posted to the UI thread.
        if (sys == null) return;
        act.runOnUiThread(() -> act.selectTab(sys, false));
    }

    /** 网页控制原生下导航显示/隐藏 */
    @JavascriptInterface
    public void setNavVisible(boolean v) { act.runOnUiThread(() -> act.setNavVisible(v)); }

    /** 登录后写入 TOP 栏用户状态 */
    @JavascriptInterface
    public void setUserStatus(String image, String vip, int points) { act.setUserStatus(image, vip, points); }
    /** 退出时清除 TOP 栏用户状态 */
    @JavascriptInterface
    public void clearUserStatus() { act.clearUserStatus(); }

    /**
     * Runs on the bridge thread with no runOnUiThread hop, unlike onTabChanged.
     */
    @JavascriptInterface
    public void onLoggedIn() { act.hideAuth(); }

    @JavascriptInterface
    public void onLoggedOut() { act.showAuth(); }

    /** TOP 栏语言变更 */
    @JavascriptInterface
    public void setLang(String code) { act.setTopLang(code); }

    /** 登出按钮文案 */
    @JavascriptInterface
    public void setLogoutLabel(String label) { act.setLogoutLabel(label); }

    /** 底栏 4 个 Tab 的显示名 */
    @JavascriptInterface
    public void setNavLabels(String home, String tasks, String team, String me) { act.setNavLabels(home, tasks, team, me); }

    @JavascriptInterface
    public void setLangCode(String code) { act.setLangCode(code); }

    /** 站内信未读数 */
    @JavascriptInterface
    public void pushNoticeUnread(int count) { act.pushNoticeUnread(count); }

    /** 1 = 启用 VIP 入口 */
    @JavascriptInterface
    public void setVipEnabled(int on) { act.setVipEnabled(on == 1); }

    @JavascriptInterface
    public void setPullNotify(int hours) { act.setPullNotify(hours); }

    /** 1 = 启用重置密码入口 */
    @JavascriptInterface
    public void setPwdResetEnabled(int on) { act.setPwdResetEnabled(on == 1); }

    @JavascriptInterface
    public void setOfferwall(String src) { act.setOfferwall(src); }

    @JavascriptInterface
    public void openDoc(String url) { act.openDoc(url); }

    /** 应用版本更新信息 */
    @JavascriptInterface
    public void setAppUpdate(int versionCode, String downloadUrl, String forceLevel, String changelog, int betaPct) { act.setAppUpdate(versionCode, downloadUrl, forceLevel, changelog, betaPct); }

    /** 激励广告是否已配置，异常时返回 false */
    @JavascriptInterface
    public boolean rewardedConfigured() {
        // Throwable is caught, so errors as well as exceptions answer false to the page.
        try { return act.rewardedConfigured(); } catch (Throwable t) { return false; }
    }

    /** 展示激励广告：切到主线程调用，未就绪时通知网页 */
    @JavascriptInterface
    public void showRewardedAd(String placement) {
        // The call returns to JavaScript at once, so an ad that is not ready is reported back
        // through notifyRewardedNotReady rather than through a return value.
        act.runOnUiThread(() -> {
            if (!act.showRewardedAd(placement)) {
                act.notifyRewardedNotReady();
            }
        });
    }

}
