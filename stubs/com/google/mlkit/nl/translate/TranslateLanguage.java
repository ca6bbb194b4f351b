// Stand-in for ML Kit: the languages that the on-device translator knows.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TranslateLanguage {
  public static final String ENGLISH = "en";
  public static final String SPANISH = "es";
  public static final String FRENCH = "fr";
  public static final String GERMAN = "de";
  public static final String CHINESE = "zh";
  public static final String JAPANESE = "ja";
  public static final String KOREAN = "ko";
  public static final String RUSSIAN = "ru";
  public static final String VIETNAMESE = "vi";
  public static final String THAI = "th";

  private static final List<String> ALL =
      Arrays.asList(ENGLISH, SPANISH, FRENCH, GERMAN, CHINESE, JAPANESE, KOREAN, RUSSIAN, VIETNAMESE, THAI);

  private TranslateLanguage() {}

  public static List<String> getAllLanguages() {
    return ALL;
  }

  /** The language part of a BCP-47 tag ("zh-Hans-CN" gives "zh"), or null when it is unknown. */
  public static String fromLanguageTag(String tag) {
    String language = Locale.forLanguageTag(tag.replace('_', '-')).getLanguage();
    return ALL.contains(language) ? language : null;
  }
}
