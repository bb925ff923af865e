// Stand-in for ML Kit's Translator (on-device model service, not rebuilt): a small glossary for en->zh and en->th.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Swaps whole glossary words here, longest first and ignoring case, and leaves all other text in
 * English, whereas ML Kit runs a downloaded model over the whole text; any pair other than English
 * to Chinese or Thai fails, though ML Kit supports many more.
 */
public final class Translator {
  // English, Chinese, Thai.
  private static final String[][] GLOSSARY = {
      {"Install", "安装", "ติดตั้ง"}, {"Open", "打开", "เปิด"}, {"Reward", "奖励", "รางวัล"},
      {"Points", "积分", "คะแนน"}, {"Complete", "完成", "ทำให้สำเร็จ"}, {"Watch video", "观看视频", "ดูวิดีโอ"},
      {"Sign up", "注册", "สมัครสมาชิก"}, {"Level", "等级", "ระดับ"}, {"Reach level", "达到等级", "ไปถึงระดับ"},
      {"Task", "任务", "ภารกิจ"}, {"Free", "免费", "ฟรี"}, {"Play", "玩", "เล่น"},
      {"Download", "下载", "ดาวน์โหลด"}, {"Earn", "赚取", "รับ"}};

  private final String pair;
  private final Map<String, String> words;
  private final Pattern pattern;

  Translator(TranslatorOptions options) {
    pair = options.source + "->" + options.target;
    int col = !TranslateLanguage.ENGLISH.equals(options.source) ? 0
        : TranslateLanguage.CHINESE.equals(options.target) ? 1
        : TranslateLanguage.THAI.equals(options.target) ? 2 : 0;
    if (col == 0) { words = null; pattern = null; return; }
    words = new HashMap<>();
    List<String> keys = new ArrayList<>();
    for (String[] row : GLOSSARY) { words.put(row[0].toLowerCase(Locale.ROOT), row[col]); keys.add(row[0]); }
    keys.sort((a, b) -> b.length() - a.length());
    StringBuilder alt = new StringBuilder();
    for (String k : keys) alt.append(alt.length() == 0 ? "" : "|").append(Pattern.quote(k));
    pattern = Pattern.compile("(?<![A-Za-z])(?:" + alt + ")(?![A-Za-z])", Pattern.CASE_INSENSITIVE);
  }

  public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
    return words == null ? Tasks.forException(new IllegalStateException("no model for " + pair)) : Tasks.forResult(null);
  }

  public Task<String> translate(String text) {
    if (words == null) return Tasks.forException(new IllegalStateException("no model for " + pair));
    Matcher m = pattern.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(words.get(m.group().toLowerCase(Locale.ROOT))));
    m.appendTail(out);
    return Tasks.forResult(out.toString());
  }
}
