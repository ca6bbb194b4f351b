/*
 * Exposes a React Native module that gathers device build, ROM and WebView facts, and seals a
 * string for a caller-supplied RSA public key. collect builds its map from Build fields and system
 * properties read by reflection. encrypt resolves with base64 key, nonce and ciphertext, or
 * rejects with one generic error. The two methods share no state, so they can be called in any
 * order.
 */
package com.vallerio.omniwallet

import android.os.Build
import android.os.Process
import android.util.Base64
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

class OmniDeviceDiagnosticsModule(
  context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName(): String {
    return "OmniDeviceDiagnostics"
  }

  // Reads a system property via reflection; any failure yields an empty string.
  private fun property(key: String): String {
    val value =
      runCatching {
        val method = Class.forName("android.os.SystemProperties")
          .getMethod("get", String::class.java)
        method.invoke(null, key) as String
      }.getOrDefault("")
    // Trimmed and capped at 128 characters, the same cap applied to the Build strings below.
    return value.trim().take(128)
  }

  @ReactMethod
  fun collect(promise: Promise) {
    val diagnostics = Arguments.createMap().apply {
      putBoolean("process_64_bit", Process.is64Bit())
      putString("build_id", Build.ID.take(128))
      putString("build_display", Build.DISPLAY.take(128))
      putString("security_patch", Build.VERSION.SECURITY_PATCH)
      // Probes the keys in order and stops at the first non-empty value. For example, a device
      // that sets both ro.mi.os.version.name and ro.miui.ui.version.name is reported as HyperOS,
      // and ColorOS is tried under two keys. If no key matches, all rom_* entries are left out.
      listOf(
        "HyperOS" to "ro.mi.os.version.name",
        "ColorOS" to "ro.build.version.oplusrom",
        "ColorOS" to "ro.build.version.opporom",
        "MIUI" to "ro.miui.ui.version.name",
        "OriginOS" to "ro.vivo.os.version",
        "FuntouchOS" to "ro.vivo.os.version.name",
        "EMUI" to "ro.build.version.emui",
        "MagicOS" to "ro.build.version.magic",
        "OneUI" to "ro.build.version.oneui",
        "OxygenOS" to "ro.oxygen.version",
      ).firstNotNullOfOrNull { (name, key) ->
        val version = property(key)
        // Packs the result as name to (version to key) so the block below can write all three
        // fields.
        version.takeIf { it.isNotEmpty() }?.let { name to (it to key) }
      }?.let { (name, source) ->
        putString("rom_name", name)
        putString("rom_version", source.first)
        putString("rom_version_source", source.second)
      }
      // WebView.getCurrentWebViewPackage exists only from API 26, so older devices get a fixed
      // status instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A null result means no WebView provider is set. An exception is recorded as "error"
        // rather than failing collect.
        runCatching { WebView.getCurrentWebViewPackage() }
          .onSuccess { info ->
            putString("webview_status", if (info == null) "unavailable" else "available")
            if (info != null) {
              putString("webview_package", info.packageName)
              putString("webview_version", info.versionName.orEmpty())
            }
          }
          .onFailure { putString("webview_status", "error") }
      } else {
        putString("webview_status", "unsupported_api")
      }
    }
    promise.resolve(diagnostics)
  }

  // Hybrid encryption: payload sealed with a random AES-GCM key, which is wrapped with RSA-OAEP.
  @ReactMethod
  fun encrypt(payload: String, publicKey: String, purpose: String, promise: Promise) {
    try {
      // Strips the PEM armor and all whitespace, leaving base64 X.509 SubjectPublicKeyInfo. A bare
      // base64 key passes through unchanged.
      val der = publicKey
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("\\s".toRegex(), "")
      val key = KeyFactory.getInstance("RSA").generatePublic(
        X509EncodedKeySpec(Base64.decode(der, Base64.DEFAULT)),
      )
      val random = SecureRandom()
      // Each call draws a fresh 256-bit AES key and a 96-bit GCM nonce, so no key/nonce pair is
      // reused.
      val contentKey = ByteArray(32).also(random::nextBytes)
      val nonce = ByteArray(12).also(random::nextBytes)
      // The JCA provider appends the 128-bit tag to the output, so a 10-byte payload yields a
      // 26-byte ciphertext.
      val content = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, nonce))
        // purpose is authenticated but not encrypted. The receiver must supply the same purpose
        // bytes as AAD, or tag verification fails.
        updateAAD(purpose.toByteArray(Charsets.UTF_8))
      }.doFinal(payload.toByteArray(Charsets.UTF_8))
      // The OAEP parameters are given explicitly so that both the OAEP digest and MGF1 use
      // SHA-256, matching the label below, rather than a provider default for MGF1.
      val wrappedKey = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
        init(
          Cipher.ENCRYPT_MODE,
          key,
          OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT,
          ),
        )
      }.doFinal(contentKey)
      promise.resolve(
        Arguments.createMap().apply {
          putString("encryption", "rsa-oaep-sha256+a256gcm-v1")
          // NO_WRAP keeps each base64 value on one line without newlines.
          putString("key", Base64.encodeToString(wrappedKey, Base64.NO_WRAP))
          putString("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
          putString("ciphertext", Base64.encodeToString(content, Base64.NO_WRAP))
        },
      )
      // Zeroes the raw content key after it has been wrapped and the result handed to the promise.
      contentKey.fill(0)
    } catch (error: Exception) {
      // Any failure, such as a malformed key or an unavailable algorithm, maps to one fixed code
      // and message, and the cause is discarded.
      promise.reject("DIAGNOSTICS_ENCRYPTION", "Device diagnostics encryption unavailable")
    }
  }
}
