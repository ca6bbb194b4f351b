// Stand-in for ML Kit's on-device translator: needs both language models, then translates word by
// word through English with a small built-in glossary, leaving unknown words as they are.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

public class Translator implements Closeable {
  // Each row: en, es, fr, de, zh.
  private static final String[][] GLOSSARY = {
    {"hello", "hola", "bonjour", "hallo", "你好"},
    {"world", "mundo", "monde", "welt", "世界"},
    {"good", "bueno", "bon", "gut", "好"},
    {"morning", "mañana", "matin", "morgen", "早上"},
    {"thank", "gracias", "merci", "danke", "谢谢"},
    {"friend", "amigo", "ami", "freund", "朋友"},
    {"wallet", "billetera", "portefeuille", "geldbörse", "钱包"},
    {"money", "dinero", "argent", "geld", "钱"},
  };
  private static final String[] COLUMNS = {"en", "es", "fr", "de", "zh"};

  private final TranslatorOptions options;
  private boolean closed;

  Translator(TranslatorOptions options) {
    this.options = options;
  }

  public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
    if (closed) return Tasks.forException(new IllegalStateException("Translator closed"));
    RemoteModelManager manager = RemoteModelManager.getInstance();
    manager.download(new TranslateRemoteModel.Builder(options.source).build(), conditions);
    return manager.download(new TranslateRemoteModel.Builder(options.target).build(), conditions);
  }

  public Task<String> translate(String text) {
    RemoteModelManager manager = RemoteModelManager.getInstance();
    if (closed
        || !manager.isDownloaded(new TranslateRemoteModel.Builder(options.source).build())
        || !manager.isDownloaded(new TranslateRemoteModel.Builder(options.target).build())) {
      return Tasks.forException(new IllegalStateException("Translation model not downloaded"));
    }
    Map<String, String> table = table(options.source, options.target);
    StringBuilder out = new StringBuilder();
    // Tokens are the words and the whitespace between them, so a word with punctuation stays as it
    // is: en to es turns "Hello, world" into "Hello, mundo"; ML Kit translates whole sentences.
    for (String token : text.split("(?<=\\s)|(?=\\s)")) {
      String translated = table.get(token.toLowerCase());
      out.append(translated == null ? token : translated);
    }
    return Tasks.forResult(out.toString());
  }

  private static Map<String, String> table(String source, String target) {
    int from = column(source);
    int to = column(target);
    Map<String, String> table = new HashMap<>();
    // Languages outside the five columns, such as Japanese, leave the text unchanged.
    if (from < 0 || to < 0) return table;
    for (String[] row : GLOSSARY) table.put(row[from], row[to]);
    return table;
  }

  private static int column(String language) {
    for (int i = 0; i < COLUMNS.length; i++) if (COLUMNS[i].equals(language)) return i;
    return -1;
  }

  @Override
  public void close() {
    closed = true;
  }
}
