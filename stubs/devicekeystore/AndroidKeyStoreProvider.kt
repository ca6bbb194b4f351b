// Stand-in for the device's key store (Robolectric has none): a JCA provider named
// "AndroidKeyStore" that generates real EC key pairs under an alias from a KeyGenParameterSpec,
// keeps them for the process's life, and describes them with KeyInfo as software-backed keys.
// The start and the tests install it, as a device would have it.
package devicekeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device key store stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  /** The device's key: a self-describing certificate that carries only the public key. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    /**
     * Gives the public key's encoding, and verify accepts any key; a device gives a DER-encoded
     * self-signed X.509 certificate.
     */
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString() = "AndroidKeyStore certificate for ${key.algorithm} key"
    override fun getPublicKey() = key
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
      entries[alias]?.let { arrayOf(KeyCertificate(it.public)) }
    override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.first()
    /**
     * Gives the time of the call, where a device gives the time the key was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      // Importing a key fails here; a device's key store accepts imported keys given with a
      // KeyProtection.
      throw UnsupportedOperationException("Keys are generated in the key store")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
      throw UnsupportedOperationException("Keys are generated in the key store")
    }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
      throw UnsupportedOperationException("Certificates are generated in the key store")
    }
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in entries
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = alias in entries
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
      entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      entries[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) {
      throw IllegalArgumentException("A KeyGenParameterSpec is required")
    }

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      val pair = KeyPairGenerator.getInstance("EC").apply {
        // Only the curve is taken from the spec; key size, purposes and digests are ignored, while
        // a device applies them.
        initialize(spec.algorithmParameterSpec ?: java.security.spec.ECGenParameterSpec("secp256r1"))
      }.generateKeyPair()
      entries[spec.keystoreAlias] = pair
      return pair
    }
  }

  class Factory : KeyFactorySpi() {
    override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()
    override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()
    override fun engineTranslateKey(key: Key): Key = key

    @Suppress("UNCHECKED_CAST")
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      require(keySpec == KeyInfo::class.java) { "Only KeyInfo is available" }
      val alias = entries.entries.firstOrNull { it.value.private == key }?.key
        ?: throw IllegalArgumentException("Not a key of this store")
      // KeyInfo's constructor is hidden; zero and false stand for a software key without limits.
      val constructor = KeyInfo::class.java.declaredConstructors.maxBy { it.parameterCount }
      val arguments = constructor.parameterTypes.mapIndexed { index, type ->
        when {
          index == 0 -> alias
          type == Boolean::class.javaPrimitiveType -> false
          type == Int::class.javaPrimitiveType -> 0
          type == Long::class.javaPrimitiveType -> 0L
          else -> null
        }
      }
      return constructor.newInstance(*arguments.toTypedArray()) as T
    }
  }

  companion object {
    /**
     * Keys live in memory only and are lost when the process ends; a device's key store keeps them
     * across restarts.
     */
    private val entries = Collections.synchronizedMap(linkedMapOf<String, KeyPair>())
  }
}
