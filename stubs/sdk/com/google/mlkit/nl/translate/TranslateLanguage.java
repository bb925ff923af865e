// Stand-in for ML Kit's TranslateLanguage (on-device model service, not rebuilt): the codes the app uses.
package com.google.mlkit.nl.translate;

public final class TranslateLanguage {
  private TranslateLanguage() {}
  public static final String ENGLISH = "en";
  public static final String CHINESE = "zh";
  public static final String THAI = "th";
}
