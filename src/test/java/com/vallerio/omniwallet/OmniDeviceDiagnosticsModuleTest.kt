/*
 * Checks OmniDeviceDiagnostics: collect reports build and WebView fields, and encrypt seals a
 * payload for the holder of an RSA public key. open reverses the sealing with the test's private
 * key. It unwraps an AES key with RSA-OAEP (SHA-256, MGF1 SHA-256), then decrypts AES-GCM with a
 * 128-bit tag and the purpose as additional authenticated data, so only the matching purpose opens
 * it.
 */
package com.vallerio.omniwallet

import android.util.Base64
import host.App
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmniDeviceDiagnosticsModuleTest {
  private val app = App()
  /**
   * Each test instance gets a fresh 2048-bit pair, and its public key is passed in two encodings.
   */
  private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  private val bare = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
  /**
   * Base64.DEFAULT wraps lines and ends with a newline, so the END marker begins its own line as
   * PEM expects.
   */
  private val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(pair.public.encoded, Base64.DEFAULT) +
    "-----END PUBLIC KEY-----\n"

  private fun open(sealed: Map<*, *>, purpose: String): String {
    val key = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
      init(Cipher.DECRYPT_MODE, pair.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    }.doFinal(Base64.decode(sealed["key"] as String, Base64.DEFAULT))
    return Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, Base64.decode(sealed["nonce"] as String, Base64.DEFAULT)))
      updateAAD(purpose.toByteArray())
    }.doFinal(Base64.decode(sealed["ciphertext"] as String, Base64.DEFAULT)).toString(Charsets.UTF_8)
  }

  @Test
  fun collectReportsTheBuildAndWebView() {
    val answer = app.host.call("OmniDeviceDiagnostics.collect")
    val value = answer.value as Map<*, *>
    assertEquals("resolve", answer.kind)
    assertEquals(android.os.Build.ID, value["build_id"])
    // In this test environment the module reports no WebView.
    assertEquals("unavailable", value["webview_status"])
  }

  @Test
  fun encryptSealsThePayloadForTheKeyHolderBoundToThePurpose() {
    for (key in listOf(pem, bare)) {
      val sealed = app.host.call("OmniDeviceDiagnostics.encrypt", listOf("{\"a\":1}", key, "support")).value as Map<*, *>
      assertEquals("rsa-oaep-sha256+a256gcm-v1", sealed["encryption"])
      assertEquals("{\"a\":1}", open(sealed, "support"))
      // A different purpose changes the authenticated data, so GCM tag verification fails.
      assertThrows(AEADBadTagException::class.java) { open(sealed, "other") }
    }
  }

  @Test
  fun encryptRejectsAMalformedKey() {
    val answer = app.host.call("OmniDeviceDiagnostics.encrypt", listOf("x", "not a key", "support"))
    // A key that cannot be parsed gives this code and message.
    assertEquals("reject DIAGNOSTICS_ENCRYPTION Device diagnostics encryption unavailable", answer.toString())
  }
}
