// Stand-in for ML Kit's Translation (on-device model service, not rebuilt).
package com.google.mlkit.nl.translate;

public final class Translation {
  private Translation() {}
  public static Translator getClient(TranslatorOptions options) { return new Translator(options); }
}
