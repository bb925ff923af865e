/*
 * Decides whether a URL should leave the app. Play Store links and tel, mailto, sms, whatsapp and
 * intent links are opened with an Intent and return true; any other URL returns false for the
 * caller to handle. Play links are pinned to the Play Store app and fall back to the web store
 * page in a browser.
 */
package com.galvoza.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * UrlRouter — 把需要交给系统处理的 URL 转成 Intent 打开:
 * Google Play 链接(优先用 Play 商店,没有则用浏览器打开网页版),
 * 以及 tel/mailto/sms/whatsapp/intent 链接。其它 URL 返回 false 不处理。
 */
public class UrlRouter {
  final private static String PLAY_PKG = "com.android.vending";   // 强制走 Play 商店,避免 chooser

  public static boolean handleExternal(Context ctx,String url) {
    if(url==null) return false;
    if(url.startsWith("market://")||url.startsWith("https://play.google.com")||url.startsWith("http://play.google.com")) {
      // FLAG_ACTIVITY_NEW_TASK is added because ctx may be a Context that is not an Activity.
      try{ Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(url)); it.setPackage(PLAY_PKG); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it); }
      catch(ActivityNotFoundException ne){ try{
        String w=url.startsWith("market://")?url.replace("market://details","https://play.google.com/store/apps/details"):url;
        Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(w)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it);
      }catch(Exception e){ Toast.makeText(ctx,"未安装 Google Play",Toast.LENGTH_SHORT).show(); } }
      // Returns true even if both attempts fail, so the caller never loads a Play link itself.
      return true;
    }
    if(url.startsWith("tel:")||url.startsWith("mailto:")||url.startsWith("sms:")||url.startsWith("whatsapp:")||url.startsWith("intent:")) {
      try{
        Intent it = url.startsWith("intent:") ? Intent.parseUri(url,Intent.URI_INTENT_SCHEME)
                                              : new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        if(url.startsWith("intent:")) {
          // 网页来的 intent 链接只允许打开可浏览的外部 Activity
          it.addCategory(Intent.CATEGORY_BROWSABLE);
          // With component and selector cleared, only action, data and categories choose the
          // target, so an intent link cannot name a specific activity.
          it.setComponent(null);
          it.setSelector(null);
        }
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it);
      }catch(Exception e){}
      // Failures are swallowed but still return true, so these schemes are never handed back to
      // the caller.
      return true;
    }
    return false;
  }
}
