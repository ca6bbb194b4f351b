/*
 * Checks OmniDeviceTrust: collect returns device evidence that includes a public key, and
 * signChallenge signs a JSON challenge only when it matches that evidence. challenge() builds a
 * matching message from the evidence without its signals, and its lambda changes one field. A
 * signature is checked with the collected key as SHA256withECDSA over the exact message bytes.
 */
package com.dranetec.devicetrust

import android.util.Base64
import host.App
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmniDeviceTrustModuleTest {
  private val host = App().host
  /**
   * Collected once per test instance and reused by every challenge().
   */
  private val evidence = host.call("OmniDeviceTrust.collect").value as Map<*, *>

  private fun challenge(change: JSONObject.() -> Unit = {}) = JSONObject()
    .put("protocol", "DRANETEC-DEVICE-EVIDENCE-V1")
    .put("nonce", "ab".repeat(32))
    .put("identity", JSONObject().put("AccountID", 7).put("DeviceID", 8).put("SessionID", 9))
    .put("evidence", JSONObject(evidence.filterKeys { it != "signals" }))
    .apply(change)
    .toString()

  @Test
  fun collectThenSignAChallengeThatVerifiesWithTheCollectedKey() {
    assertEquals("com.example.omniwallet", evidence["appPackage"])
    assertEquals("software", (evidence["signals"] as Map<*, *>)["keySecurityLevel"])
    val message = challenge()
    val signed = host.call("OmniDeviceTrust.signChallenge", listOf(message))
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(evidence["publicKey"] as String, 0)))
    assertTrue(
      Signature.getInstance("SHA256withECDSA").apply {
        initVerify(key)
        update(message.toByteArray())
      }.verify(Base64.decode(signed.value as String, 0)),
    )
    // Collecting again gives identical evidence, including the same key.
    assertEquals(evidence, host.call("OmniDeviceTrust.collect").value)
  }

  @Test
  fun signChallengeRejectsEveryMismatch() {
    // Each entry breaks one thing: the protocol, the nonce case, the identity, one evidence field,
    // a missing identity, or an added 6,144-character field.
    val refused = listOf(
      challenge { put("protocol", "OTHER") },
      challenge { put("nonce", "AB".repeat(32)) },
      challenge { getJSONObject("identity").put("AccountID", 0) },
      challenge { getJSONObject("evidence").put("stableDeviceHash", "0".repeat(64)) },
      challenge { getJSONObject("evidence").put("appPackage", "com.example.other") },
      challenge { getJSONObject("evidence").put("signingCertHash", "0".repeat(64)) },
      challenge { getJSONObject("evidence").put("publicKey", "AAAA") },
      challenge { remove("identity") },
      challenge { put("padding", "x".repeat(6144)) },
    )
    for (message in refused) {
      // Every mismatch rejects with the same code.
      assertEquals("DEVICE_EVIDENCE_SIGN_FAILED", host.call("OmniDeviceTrust.signChallenge", listOf(message)).code)
    }
  }
}
