/*
 * Checks the OmniTranslation module through the JS host: its capability report, language
 * identification, model preparation and translation, model deletion, and the busy and timeout
 * answers while a download cannot proceed. Errors are compared by code, so each test shows which
 * check a given input reaches first.
 */
package com.dranetec.translation

import host.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmniTranslationModuleTest {
  private val host = App().host

  @Test
  fun capabilitiesListTheEngineLanguages() {
    val value = host.call("OmniTranslation.capabilities").value as Map<*, *>
    assertEquals("mlkit-on-device", value["provider"])
    assertTrue("en" in (value["languages"] as List<*>))
    // This 4000 limit is why the 4001-character text below fails as invalid input.
    assertEquals(4000.0, value["maxTextLength"])
  }

  @Test
  fun identifyNamesTheLanguageOrAsksForAManualChoice() {
    assertEquals("resolve \"zh\"", host.call("OmniTranslation.identify", listOf("你好，世界")).toString())
    assertEquals("resolve \"es\"", host.call("OmniTranslation.identify", listOf("hola, gracias")).toString())
    // Text with no identifiable language is a language error, while blank text is an input error.
    assertEquals("TRANSLATION_LANGUAGE", host.call("OmniTranslation.identify", listOf("12345")).code)
    assertEquals("TRANSLATION_INPUT", host.call("OmniTranslation.identify", listOf(" ")).code)
  }

  @Test
  fun prepareThenTranslate() {
    assertEquals("resolve null", host.call("OmniTranslation.prepare", listOf("en", "es", false)).toString())
    // Both sides are lowercased, so only the words must match, not their capitalisation.
    assertEquals("resolve \"Hola mundo\"".lowercase(), host.call("OmniTranslation.translate", listOf("hello world", "en", "es")).toString().lowercase())
    assertTrue("es" in host.call("OmniTranslation.downloadedModels").value as List<*>)
  }

  @Test
  fun translateNeedsTheModelAndValidInput() {
    assertEquals("TRANSLATION_MODEL_REQUIRED", host.call("OmniTranslation.translate", listOf("hello", "en", "de")).code)
    // No de model exists, yet this call and the next give input errors, so the length and
    // same-language checks run before the model check.
    assertEquals("TRANSLATION_INPUT", host.call("OmniTranslation.translate", listOf("x".repeat(4001), "en", "de")).code)
    assertEquals("TRANSLATION_INPUT", host.call("OmniTranslation.translate", listOf("hello", "en", "en")).code)
    assertEquals("TRANSLATION_LANGUAGE", host.call("OmniTranslation.prepare", listOf("en", "xx", false)).code)
  }

  @Test
  fun deleteModelKeepsEnglish() {
    host.call("OmniTranslation.prepare", listOf("en", "ja", false))
    assertEquals("resolve null", host.call("OmniTranslation.deleteModel", listOf("ja")).toString())
    assertTrue("ja" !in host.call("OmniTranslation.downloadedModels").value as List<*>)
    assertEquals("TRANSLATION_LANGUAGE", host.call("OmniTranslation.deleteModel", listOf("en")).code)
  }

  @Test
  fun aWifiOnlyDownloadWaitsWithoutWifiSoOverlappingCallsAreBusyUntilTheTimeout() {
    // The third argument asks for a Wi-Fi-only download, which does not proceed in the test and
    // keeps the engine occupied.
    val prepare = host.begin("OmniTranslation.prepare", listOf("en", "vi", true))
    assertEquals("reject TRANSLATION_BUSY Translation engine is busy", host.call("OmniTranslation.translate", listOf("hello", "en", "fr")).toString())
    // Advancing the host clock by 120 s makes prepare fail with a timeout.
    host.advance(120_000)
    assertEquals("TRANSLATION_TIMEOUT", host.settle(prepare, 0).code)
    // The engine has not finished, so it stays busy after the timeout.
    assertEquals("TRANSLATION_BUSY", host.call("OmniTranslation.deleteModel", listOf("vi")).code)
  }
}
