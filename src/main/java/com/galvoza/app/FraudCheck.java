/*
 * Gathers device-risk signals as separate static checks that NativeBridge.getDeviceInfo calls one
 * after another and packs into JSON for the web page. Each boolean check returns true on the first
 * matching sign and otherwise falls through to false; most checks swallow exceptions, so an
 * unreadable source counts as "not detected". The checks keep no state and share only the nonNull
 * helper, so they can run in any order. vpnDiag, accessibilityPackages and appSignature return
 * strings instead of flags.
 */
package com.galvoza.app;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

/** 设备风控指纹采集（纯 Java 启发式），经 NativeBridge.getDeviceInfo 上报。 */
public class FraudCheck {

    /** 模拟器特征（任一命中即可疑）：品牌/型号/硬件指纹/常见模拟器文件 */
    public static boolean isEmulator() {
        // Build fields can be null, so each is turned into "" first; "" fails every
        // startsWith/contains test below, so a missing field just means no match.
        String fp = nonNull(Build.FINGERPRINT);
        String model = nonNull(Build.MODEL);
        String brand = nonNull(Build.BRAND);
        String device = nonNull(Build.DEVICE);
        String product = nonNull(Build.PRODUCT);
        String hardware = nonNull(Build.HARDWARE);
        String manufacturer = nonNull(Build.MANUFACTURER);
        // Matching is case-sensitive: a fingerprint such as "generic/sdk_gphone_x86/..." matches,
        // but one starting with "Generic" does not.
        if (fp.startsWith("generic") || fp.startsWith("unknown")) return true;
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) return true;
        if (manufacturer.contains("Genymotion")) return true;
        // Brand and device must both start with "generic"; either one alone is not enough.
        if (brand.startsWith("generic") && device.startsWith("generic")) return true;
        // contains("sdk") matches "sdk" anywhere in the product name, e.g. "sdk_gphone_x86".
        if ("google_sdk".equals(product) || product.contains("sdk") || product.contains("emulator")) return true;
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")
                || hardware.contains("ttVM") || hardware.contains("nox")) return true;
        // File probes run only after every Build-string test has missed; the presence of the path
        // alone decides, and its contents are never read.
        if (new File("/dev/socket/qemud").exists() || new File("/dev/qemu_pipe").exists()) return true;
        if (new File("/system/bin/nox-prop").exists()) return true;
        return false;
    }

    /** Root 检测：su 路径 + test-keys + Magisk 常见位置 */
    public static boolean isRooted() {
        // TAGS can be null, hence the guard; "test-keys" in the tags is taken as root on its own,
        // before any file probe.
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        String[] paths = {
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
                "/system/xbin/daemonsu", "/system/app/Magisk", "/sbin/.magisk"
        };
        // Each path is probed separately, so an exception on one path is ignored and the scan
        // moves on; the first existing path returns true.
        for (String p : paths) {
            try { if (new File(p).exists()) return true; } catch (Exception ignore) {}
        }
        return false;
    }

    /** VPN 检测：系统网络带 VPN 传输，或存在已启用的 tun/ppp/tap/ipsec 接口 */
    public static boolean isVpnActive(Context ctx) {
        // Two independent sources: network transports first, then interface names; each sits in
        // its own try, so a failure in the first still lets the second run.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Every network counts, not only the default one; any of them carrying
                // TRANSPORT_VPN is enough.
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
                }
            }
        } catch (Exception ignore) {}
        try {
            for (NetworkInterface itf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down interfaces are skipped; names are matched by prefix, so "tun0", "ppp1" or
                // "tap0" all count.
                if (!itf.isUp()) continue;
                String name = itf.getName();
                if (name != null && (name.startsWith("tun") || name.startsWith("ppp")
                        || name.startsWith("tap") || name.startsWith("ipsec"))) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /** VPN 诊断串：cm_vpn 标志 + 已启用的非 loopback 接口名列表，不抛异常 */
    public static String vpnDiag(Context ctx) {
        // Output shape, e.g. "cm_vpn=1 ifaces=wlan0,tun0,": every name is followed by a comma,
        // including the last.
        StringBuilder sb = new StringBuilder();
        int vpnFlag = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    // Stops at the first VPN network, so the flag is only ever 0 or 1.
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { vpnFlag = 1; break; }
                }
            }
        } catch (Exception ignore) {}
        sb.append("cm_vpn=").append(vpnFlag).append(" ifaces=");
        try {
            for (NetworkInterface itf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Each interface has its own try, so one failing isUp call drops only that name;
                // loopback is left out.
                try { if (itf.isUp() && !itf.isLoopback()) sb.append(itf.getName()).append(','); } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
        return sb.toString();
    }

    /** Hook 框架检测（Xposed/Frida/Substrate） */
    public static boolean isHooked() {
        // Succeeding to load the class means it is reachable from this app's class loader;
        // Throwable is caught so linkage errors count as "not found" too.
        try { Class.forName("de.robv.android.xposed.XposedBridge"); return true; } catch (Throwable ignore) {}
        try { Class.forName("com.saurik.substrate.MS"); return true; } catch (Throwable ignore) {}
        try {
            // 扫描 /proc/self/maps 中的注入库痕迹，读取失败即跳过
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lower-casing makes the markers match in any letter case.
                    String l = line.toLowerCase();
                    if (l.contains("frida") || l.contains("gum-js") || l.contains("xposed")
                            || l.contains("substrate") || l.contains("libriru") || l.contains("linjector")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignore) {}
        // These fixed paths are checked only when nothing was found in the loaded classes or in
        // /proc/self/maps, or when that file could not be read.
        String[] paths = {"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/data/local/tmp/frida-gadget.so"};
        for (String p : paths) { try { if (new File(p).exists()) return true; } catch (Throwable ignore) {} }
        return false;
    }

    /** 调试器信号：JDWP 调试器已挂载或正在等待调试器 */
    public static boolean isDebugged() {
        try {
            // True either when a JDWP debugger is attached or when the process is paused waiting
            // for one.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    /** 系统 HTTP 代理：配置了 http.proxyHost 与有效端口即视为经代理，不抛异常 */
    public static boolean hasProxy() {
        try {
            String h = System.getProperty("http.proxyHost");
            String p = System.getProperty("http.proxyPort");
            if (h != null && !h.isEmpty() && p != null && !p.isEmpty() && !"-1".equals(p)) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    /** 双开/分身检测：私有目录路径含已知双开容器特征，或不含当前包名 → true */
    public static boolean isCloned(Context ctx) {
        try {
            // A normal private path looks like "/data/user/0/<package>/files"; markers are checked
            // against the lower-cased path, and the package-name test is case-sensitive.
            String files = ctx.getFilesDir().getAbsolutePath();
            String pkg = ctx.getPackageName();
            String[] markers = {"com.lbe.parallel", "com.excelliance", "multiaccount", "dualspace", "dualaid", "com.ludashi.dualspace", "parallel", "com.cloneapp", "/clone"};
            String fl = files.toLowerCase();
            for (String m : markers) { if (fl.contains(m)) return true; }
            if (!files.contains(pkg)) return true; // 私有目录不含当前包名 = 异常
        } catch (Throwable ignore) {}
        return false;
    }

    /** 已启用无障碍服务的包名（逗号分隔，超过 400 字符即停止追加，不带类名）；无服务 → "" */
    public static String accessibilityPackages(Context ctx) {
        try {
            AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // When accessibility is off system-wide, "" is returned without listing services.
            if (am == null || !am.isEnabled()) return "";
            StringBuilder sb = new StringBuilder();
            for (AccessibilityServiceInfo si : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                String id = si.getId(); // 格式 "包名/类名"
                if (id == null) continue;
                // "com.example/.MyService" becomes "com.example"; a package with two enabled
                // services is appended twice.
                if (id.contains("/")) id = id.substring(0, id.indexOf('/'));
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
                // The limit is checked after appending, so the result can pass 400 characters by
                // the length of the last id.
                if (sb.length() > 400) break;
            }
            return sb.toString();
        } catch (Throwable ignore) {}
        return "";
    }

    /** USB 调试或开发者模式是否已开启，读取失败返回 false */
    public static boolean isAdbEnabled(Context ctx) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            // Either setting at 1 is enough; a setting that is absent reads as the default 0.
            return Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1
                    || Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        } catch (Throwable ignore) {}
        return false;
    }

    /** APK 签名指纹（SHA-256） */
    public static String appSignature(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            byte[] sigBytes;
            // API 28+ reads signingInfo, older versions read signatures; in both cases only the
            // first certificate is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                sigBytes = pi.signingInfo.getApkContentsSigners()[0].toByteArray();
            } else {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigBytes = pi.signatures[0].toByteArray();
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sigBytes);
            StringBuilder sb = new StringBuilder();
            // Lower-case hex, two characters per byte, so a successful result is 64 characters
            // long.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Any failure (package lookup, empty signer array, digest) yields "" instead of
            // throwing.
            return "";
        }
    }

    private static String nonNull(String s) { return s == null ? "" : s; }
}
