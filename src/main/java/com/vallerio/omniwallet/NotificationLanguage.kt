/*
 * Stores the notification language in private shared preferences and reports whether it is
 * Chinese. configure commits the tag synchronously before asking IncomingCallNotifications to
 * refresh, so the refresh sees the new value. Until a configure succeeds, isChinese reads the "en"
 * default and returns false.
 */
package com.vallerio.omniwallet

import android.content.Context

object NotificationLanguage {
  private const val preferencesName = "omni-notification-language-v1"
  private const val languageKey = "language"
  private const val defaultLanguage = "en"

  private fun preferences(context: Context) =
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

  fun configure(context: Context, language: String) {
    // Accepts tags such as "zh" or "zh-Hans_CN": a 2–8 letter first subtag, then optional 1–8
    // character alphanumeric subtags joined by '-' or '_'.
    if (!Regex("^[A-Za-z]{2,8}(?:[-_][A-Za-z0-9]{1,8})*$").matches(language)) {
      throw IllegalArgumentException("Invalid notification language")
    }
    check(
      preferences(context)
        .edit()
        .putString(languageKey, language)
        .commit(),
    ) { "Could not persist notification language" }
    IncomingCallNotifications.refreshLanguage(context)
  }

  fun isChinese(context: Context): Boolean =
    (preferences(context)
      .getString(languageKey, defaultLanguage) ?: defaultLanguage)
      .startsWith("zh", ignoreCase = true)
}
