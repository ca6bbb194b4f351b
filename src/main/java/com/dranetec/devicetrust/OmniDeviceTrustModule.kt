/*
 * Exposes a React Native native module that produces device evidence and signs server challenges
 * bound to that evidence. `collect` returns a hardware-keystore EC public key, a per-app device
 * hash, the signing-certificate hash and a set of environment signals. `signChallenge` recomputes
 * those same values and signs a challenge only when the evidence inside it matches them. Both
 * paths go through `ensureKey`, which lazily creates a single P-256 key under a fixed alias, and
 * through `signingCertHash`, so repeated calls report consistent values. Failures reach JavaScript
 * as promise rejections with fixed codes.
 */
package com.dranetec.devicetrust

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import org.json.JSONObject

class OmniDeviceTrustModule(
  private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  /**
   * JavaScript looks this module up under this name.
   */
  override fun getName(): String = "OmniDeviceTrust"

  @ReactMethod
  fun collect(promise: Promise) {
    try {
      // The key is created on first use here, before its public key is encoded; any exception from
      // the steps below ends in the rejection.
      val entry = ensureKey()
      val certHash = signingCertHash()
      promise.resolve(
        Arguments.createMap().apply {
          putString("stableDeviceHash", stableHash(certHash))
          putString("publicKey", Base64.encodeToString(entry.certificate.publicKey.encoded, Base64.NO_WRAP))
          putString("appPackage", context.packageName)
          putString("signingCertHash", certHash)
          putMap("signals", signals(entry.privateKey))
        }
      )
    } catch (e: Exception) {
      promise.reject("DEVICE_EVIDENCE_UNAVAILABLE", "Device evidence unavailable", e)
    }
  }

  @ReactMethod
  fun signChallenge(message: String, promise: Promise) {
    try {
      // The size limit is checked on the same UTF-8 bytes that get signed, before any JSON
      // parsing; a message over 6144 bytes is rejected.
      if (message.toByteArray(Charsets.UTF_8).size > 6144) {
        throw IllegalArgumentException("Challenge too large")
      }
      val root = JSONObject(message)
      val identity = root.getJSONObject("identity")
      val evidence = root.getJSONObject("evidence")
      val entry = ensureKey()
      val certHash = signingCertHash()
      // Each claim is compared with values recomputed on this device, so the key signs only
      // challenges scoped to this app, signer, device hash and key. The nonce must be exactly 64
      // lowercase hex characters, and the IDs must be positive. A missing or mistyped field makes
      // getString or getLong throw, which also rejects.
      val validClaims = root.getString("protocol") == "DRANETEC-DEVICE-EVIDENCE-V1" &&
        root.getString("nonce").matches(Regex("[a-f0-9]{64}")) &&
        identity.getLong("AccountID") > 0L &&
        identity.getLong("DeviceID") > 0L &&
        identity.getLong("SessionID") > 0L &&
        evidence.getString("stableDeviceHash") == stableHash(certHash) &&
        evidence.getString("appPackage") == context.packageName &&
        evidence.getString("signingCertHash") == certHash &&
        evidence.getString("publicKey") == Base64.encodeToString(entry.certificate.publicKey.encoded, Base64.NO_WRAP)
      if (!validClaims) throw IllegalArgumentException("Invalid device evidence scope")
      // The signature covers the raw message bytes exactly as received, not a re-serialized JSON
      // form, so a verifier must check it against the identical string.
      val signature = java.security.Signature.getInstance("SHA256withECDSA").apply {
        initSign(entry.privateKey)
        update(message.toByteArray(Charsets.UTF_8))
      }
      promise.resolve(Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
    } catch (e: Exception) {
      promise.reject("DEVICE_EVIDENCE_SIGN_FAILED", "Device evidence signing failed", e)
    }
  }

  /**
   * Synchronized so that two concurrent bridge calls cannot both find no entry and each generate a
   * key, with the second one replacing the first under the same alias.
   */
  @Synchronized
  private fun ensureKey(): KeyStore.PrivateKeyEntry {
    val existing = store().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
    if (existing != null) return existing
    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
      initialize(
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(false)
          .build()
      )
    }.generateKeyPair()
    // The entry is read back from the store so that callers get the private key together with its
    // certificate; it is an error if the entry is still absent.
    return store().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
      ?: error("Device evidence key unavailable")
  }

  /**
   * A new handle is loaded on every call; AndroidKeyStore requires load(null) before any use.
   */
  private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun signingCertHash(): String {
    val pm = context.packageManager
    // On API 28 and later the signers come from signingInfo; a null signingInfo yields an empty
    // list and the require below fails.
    val certificates: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        .signingInfo
        ?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION")
      pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
    }
    // Sorting makes a multi-signer result independent of order. One certificate returns its own
    // 64-character hex digest; two give the hash of "a,b", with a and b being their sorted
    // digests.
    val hashes = certificates?.map { sha(it.toByteArray()) }?.sorted() ?: emptyList()
    require(hashes.isNotEmpty()) { "Signing certificate unavailable" }
    if (hashes.size == 1) return hashes[0]
    return sha(hashes.joinToString(",").toByteArray(Charsets.UTF_8))
  }

  private fun stableHash(certificateHash: String): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // A missing or blank ID, or either of two fixed literal values, throws
    // IllegalArgumentException, which reaches the caller's rejection.
    require(!androidId.isNullOrBlank() && androidId != "9774d56d682e549c" && androidId != "0000000000000000") {
      "Stable device evidence unavailable"
    }
    // The newline-separated, version-tagged input ties the hash to package, signer and ANDROID_ID,
    // so another app or signer on the same device gets a different hash.
    val scope = "dranetec-device-evidence-v1\n${context.packageName}\n$certificateHash\n$androidId"
    return sha(scope.toByteArray(Charsets.UTF_8))
  }

  private fun signals(privateKey: PrivateKey): WritableMap {
    // Joined and lowercased so that the substring checks below ignore case.
    val build = listOf(Build.FINGERPRINT, Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, Build.BRAND)
      .joinToString(" ")
      .lowercase(Locale.ROOT)
    val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
    val qemu = property("ro.kernel.qemu")
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    // The "== true" turns a missing sensor manager into false.
    val hasSensor = sensorManager
      ?.getSensorList(Sensor.TYPE_ALL)
      ?.isNotEmpty() == true
    val rootPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/adb/magisk")
    return Arguments.createMap().apply {
      putBoolean("buildEmulator", listOf("generic", "emulator", "sdk_gphone", "google_sdk", "genymotion").any(build::contains))
      putBoolean("virtualHardware", listOf("goldfish", "ranchu", "vbox", "qemu").any(hardware::contains))
      putBoolean("qemu", qemu == "1")
      putBoolean("emulatorFiles", listOf("/dev/qemu_pipe", "/dev/socket/qemud").any { File(it).exists() })
      putBoolean("hasSensor", hasSensor)
      putBoolean("debugger", Debug.isDebuggerConnected() || Debug.waitingForDebugger())
      putBoolean("rootIndicators", rootPaths.any { File(it).exists() })
      // True only when the property could be read and the sensor service existed, so that qemu and
      // hasSensor were measured rather than defaulted.
      putBoolean("complete", qemu != null && sensorManager != null)
      putString("keySecurityLevel", keyLevel(privateKey))
    }
  }

  /**
   * On API 31 and later this uses securityLevel; earlier versions fall back to
   * isInsideSecureHardware, which cannot tell StrongBox from TEE. Any exception yields "unknown".
   */
  private fun keyLevel(privateKey: PrivateKey): String = try {
    val factory = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
    val info = factory.getKeySpec(privateKey, KeyInfo::class.java)
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> when (info.securityLevel) {
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
        KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
        else -> "unknown"
      }
      @Suppress("DEPRECATION") info.isInsideSecureHardware -> "tee"
      else -> "software"
    }
  } catch (_: Exception) { "unknown" }

  // Reads a system property through the hidden android.os.SystemProperties API.
  private fun property(name: String): String? = try {
    // A reflection or security failure returns null, which makes the "qemu" signal false and
    // "complete" false.
    val clazz = Class.forName("android.os.SystemProperties")
    (clazz.getMethod("get", String::class.java).invoke(null, name) as String).trim()
  } catch (_: ReflectiveOperationException) {
    null
  } catch (_: SecurityException) {
    null
  }

  /**
   * The 0xff mask stops negative bytes from sign-extending, so -1 formats as "ff" rather than
   * "ffffffff"; the output is 64 lowercase hex characters.
   */
  private fun sha(value: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(value)
    .joinToString("") { "%02x".format(it.toInt() and 0xff) }

  private companion object {
    /**
     * A fixed alias means one key per install, reused on every call; changing it would create a
     * new key and a different publicKey.
     */
    const val alias = "dranetec_device_evidence_p256_v1"
  }
}
