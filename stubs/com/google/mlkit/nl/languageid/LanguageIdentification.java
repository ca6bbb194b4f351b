// Stand-in for ML Kit: creates language identifiers.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
  private LanguageIdentification() {}

  public static LanguageIdentifier getClient() {
    return new LanguageIdentifier();
  }
}
