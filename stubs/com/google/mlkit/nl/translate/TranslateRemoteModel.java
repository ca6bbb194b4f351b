// Stand-in for ML Kit: the translation model of one language.
package com.google.mlkit.nl.translate;

import com.google.mlkit.common.model.RemoteModel;

/**
 * Keeps one language from its Builder; the model key prefixes "translate-".
 */
public class TranslateRemoteModel extends RemoteModel {
  private final String language;

  private TranslateRemoteModel(String language) {
    this.language = language;
  }

  public String getLanguage() {
    return language;
  }

  @Override
  public String getModelKey() {
    return "translate-" + language;
  }

  public static class Builder {
    private final String language;

    public Builder(String language) {
      this.language = language;
    }

    public TranslateRemoteModel build() {
      return new TranslateRemoteModel(language);
    }
  }
}
