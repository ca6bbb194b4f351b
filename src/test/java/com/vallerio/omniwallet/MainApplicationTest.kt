/*
 * Builds a JsHost directly on the Robolectric application, without App's device setup or activity.
 * It checks that the host registers exactly these twelve module names and that one of them answers
 * a diagnostics call.
 */
package com.vallerio.omniwallet

import host.JsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startCreatesEveryModuleAndAnswersACall() {
    val host = JsHost(RuntimeEnvironment.getApplication())
    assertEquals(
      setOf(
        "OmniDeviceDiagnostics", "OmniTranslation", "OmniDeviceTrust", "OmniSpeech", "OmniLegacyImHistory",
        "RNCAsyncStorage", "RNDeviceInfo", "RNViewShot", "RNVexo", "OmniIncomingCall", "OmniRtcBackground",
        "ExpoModulesCore",
      ),
      host.modules.keys,
    )
    val collected = host.call("OmniDeviceDiagnostics.collect")
    assertEquals("resolve", collected.kind)
    // Only the type is checked, since the value depends on the runtime running the test.
    assertEquals(true, (collected.value as Map<*, *>)["process_64_bit"] is Boolean)
  }
}
