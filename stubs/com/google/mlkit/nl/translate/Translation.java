// Stand-in for ML Kit: creates translators.
package com.google.mlkit.nl.translate;

public final class Translation {
  private Translation() {}

  public static Translator getClient(TranslatorOptions options) {
    return new Translator(options);
  }
}
