/*
 * Drives the OmniSpeech module through the JS host under Robolectric, using the shadow speech
 * recognizer and text-to-speech engine to fire the platform callbacks the module waits on. A test
 * starts a call with host.begin, lets the module reach the engine with host.idle, triggers a
 * callback, then reads the outcome with host.settle. Answers given at once are read with
 * host.call. Before each test RECORD_AUDIO is granted and two voices are registered.
 */
package com.dranetec.speech

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import host.App
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class OmniSpeechModuleTest {
  /**
   * JUnit makes a new instance per test, so every test gets its own App, host and module state.
   */
  private val app = App()
  private val host = app.host

  @Before
  fun grant() {
    shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The fifth argument says whether a voice needs the network. Only the en-US voice is local, so
    // localVoices lists just en-US and French speech is unavailable.
    ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("fr-fr-network", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
  }

  /**
   * Meaningful only after host.idle has let the module create the recognizer for the current call.
   */
  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun ttsReady() {
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
  }

  @Test
  fun capabilitiesAndLocalVoices() {
    val capabilities = host.call("OmniSpeech.capabilities").value as Map<*, *>
    assertEquals(1.0, capabilities["version"])
    val voices = host.begin("OmniSpeech.localVoices")
    host.idle()
    ttsReady()
    assertEquals(listOf("en-US"), host.settle(voices).value)
  }

  @Test
  fun recognizeResolvesTheResults() {
    // The arguments are a language tag, a mode string and a timeout in milliseconds.
    val answer = host.begin("OmniSpeech.recognize", listOf("en-US", "system", 5000.0))
    host.idle()
    // The blank entry is dropped and the rest is cut to three, so five raw results give hello,
    // hallo and yellow.
    recognizer().triggerOnResults(Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello", " ", "hallo", "yellow", "fellow"))
    })
    assertEquals(listOf("hello", "hallo", "yellow"), host.settle(answer).value)
  }

  @Test
  fun recognizeErrorsTimeoutAndBusy() {
    val failed = host.begin("OmniSpeech.recognize", listOf("en-US", "system", 5000.0))
    host.idle()
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals("SPEECH_NO_MATCH", host.settle(failed).code)

    val timed = host.begin("OmniSpeech.recognize", listOf("en-US", "system", 1000.0))
    assertEquals("SPEECH_BUSY", host.call("OmniSpeech.recognize", listOf("en-US", "system", 1000.0)).code)
    // Advancing the host clock by the 1000 ms timeout settles the pending call without any
    // recognizer callback.
    host.advance(1000)
    assertEquals("SPEECH_TIMEOUT", host.settle(timed).code)
    assertEquals("SPEECH_INPUT", host.call("OmniSpeech.recognize", listOf("en_US", "system", 1000.0)).code)
  }

  @Test
  fun recognizeNeedsTheForegroundAndThePermission() {
    shadowOf(app.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("SPEECH_PERMISSION_DENIED", host.call("OmniSpeech.recognize", listOf("en", "system", 1000.0)).code)
    app.host.context.onHostPause()
    // Permission is still denied here, so this result shows the foreground check comes before the
    // permission check.
    assertEquals("SPEECH_FOREGROUND_REQUIRED", host.call("OmniSpeech.recognize", listOf("en", "system", 1000.0)).code)
  }

  @Test
  fun speakWithALocalVoiceUntilDoneOrReplaced() {
    val first = host.begin("OmniSpeech.speak", listOf("hello", "en-GB"))
    val second = host.begin("OmniSpeech.speak", listOf("again", "en"))
    host.idle()
    ttsReady()
    // The second speak replaced the first. Both texts reached the engine, but only the second
    // resolves.
    assertEquals("SPEECH_CANCELLED", host.settle(first).code)
    assertEquals("resolve null", host.settle(second).toString())
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals(listOf("hello", "again"), tts.spokenTextList)
    assertEquals(Locale.US, tts.currentVoice.locale)
    assertEquals("SPEECH_UNAVAILABLE", host.call("OmniSpeech.speak", listOf("bonjour", "fr")).code)
    assertEquals("resolve null", host.call("OmniSpeech.stop").toString())
  }
}
