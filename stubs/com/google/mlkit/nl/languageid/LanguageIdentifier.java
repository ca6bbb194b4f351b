// Stand-in for ML Kit's on-device language identifier: tells the language from the script of the
// text's letters and, for Latin script, from common words; "und" when it cannot tell.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.Closeable;
import java.util.Arrays;
import java.util.List;

public class LanguageIdentifier implements Closeable {
  private static final List<List<String>> COMMON_WORDS = Arrays.asList(
      Arrays.asList("es", "el", "la", "de", "que", "y", "hola", "gracias", "es"),
      Arrays.asList("fr", "le", "les", "et", "est", "bonjour", "merci", "je"),
      Arrays.asList("de", "der", "die", "und", "ist", "hallo", "danke", "ich"),
      Arrays.asList("en", "the", "and", "is", "hello", "thank", "you", "i"));

  public Task<String> identifyLanguage(String text) {
    // The first letter in one of these scripts decides, so Japanese text that opens with a Han
    // character gives "zh"; ML Kit weighs the whole text with a model.
    for (int i = 0; i < text.length(); i++) {
      Character.UnicodeScript script = Character.UnicodeScript.of(text.codePointAt(i));
      switch (script) {
        case HAN: return Tasks.forResult("zh");
        case HIRAGANA: case KATAKANA: return Tasks.forResult("ja");
        case HANGUL: return Tasks.forResult("ko");
        case CYRILLIC: return Tasks.forResult("ru");
        case THAI: return Tasks.forResult("th");
        default: break;
      }
    }
    String best = "und";
    int bestCount = 0;
    String[] words = text.toLowerCase().split("[^\\p{L}]+");
    for (List<String> language : COMMON_WORDS) {
      int count = 0;
      for (String word : words) if (language.subList(1, language.size()).contains(word)) count++;
      if (count > bestCount) {
        best = language.get(0);
        bestCount = count;
      }
    }
    return Tasks.forResult(best);
  }

  @Override
  public void close() {}
}
