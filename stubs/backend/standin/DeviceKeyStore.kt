/*
 * Stand-in for the device's Android keystore (test scope; Robolectric has none): the JCA provider "AndroidKeyStore"
 * with an in-memory key store and the AES key generator, which takes the app's KeyGenParameterSpec and keeps the new
 * key under the spec's alias. The keys are plain AES keys: their binding to the user's authentication belongs to the
 * device's lock screen and biometrics (Robolectric's ShadowKeyguardManager / ShadowBiometricManager), not to this file.
 * A test (the device) calls install() before the app starts and uninstall() after it.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object DeviceKeyStore {
    private class Entry(val key: SecretKey, val created: Date = Date())

    private val entries: MutableMap<String, Entry> = ConcurrentHashMap()

    private val provider = object : Provider("AndroidKeyStore", "1.0", "Device key store stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    fun install() {
        if (Security.getProvider(provider.name) == null) Security.addProvider(provider)
    }

    fun uninstall() {
        Security.removeProvider(provider.name)
        entries.clear()
    }

    /** The aliases of the keys the app made. */
    fun aliases(): Set<String> = entries.keys.toSet()

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys are kept"))
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("Keys cannot be imported as bytes")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("Certificates are not kept")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** As on a device, a key store key is made only from a KeyGenParameterSpec, which names its alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[spec.keystoreAlias] = Entry(key)
            return key
        }
    }
}
