/*
 * Stateless JWT and RSA helpers: reading a token's header, one claim and its expiry, turning a PEM
 * public key into an RSAPublicKey, making an RSA key pair, and hybrid-encrypting a string for a
 * public key. The helpers do not call one another and keep no state between calls.
 */
package app.keyexchange

import android.util.Base64
import com.auth0.android.jwt.JWT
import com.utilities.Utils
import scandata.ScanDataMap
import org.json.JSONObject
import timber.log.Timber
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object JwtKeyUtils {

    /**
     * The entries of the token's header, its first part (Base64url-encoded JSON before the first '.').
     */
    fun getJwtHeader(mJwtToken: String): ScanDataMap {
        // A token with no '.' gives indexOf -1, so substring throws instead of returning a map.
        val header = mJwtToken.substring(0, mJwtToken.indexOf('.'))
        val json = JSONObject(String(Base64.decode(header, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
        val map = ScanDataMap()
        // Every header value is stored in its string form, so a number or nested object becomes
        // its JSON text.
        json.keys().forEach { map[it] = json.get(it).toString() }
        return map
    }

    /**
     * Returns the claim as a string, or an empty string when Utils.isNull flags the token or when
     * parsing or lookup throws, including when a null claim name hits the !!.
     */
    fun getJwtClaim(token: String?, claim: String?): String? {
        return if (!Utils.isNull(token)) {
            try {
                val jwt = JWT(token!!)
                jwt.getClaim(claim!!).asString()
            } catch (e: Exception) {
                Timber.d(e)
                ""
            }
        } else ""
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun parsePublicKey(publicKey: String): RSAPublicKey {
        var publicKey = publicKey
        // Removing the newlines and the PEM armor lines leaves only the Base64 body of the X.509
        // SubjectPublicKeyInfo.
        publicKey = Regex("\\n").replace(publicKey, "")
        publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "", false)
        publicKey = publicKey.replace("-----END PUBLIC KEY-----", "", false)
        val factory = KeyFactory.getInstance("RSA")
        val keySpec = publicKey.toByteArray(Charsets.UTF_8)
        // The key body is Base64-decoded before being handed to the X.509 spec.
        val encoded: ByteArray = Base64.decode(keySpec, Base64.DEFAULT)
        // The cast holds because an RSA KeyFactory yields RSA public keys; bytes that are not a
        // valid key spec raise InvalidKeySpecException.
        return factory.generatePublic(X509EncodedKeySpec(encoded)) as RSAPublicKey
    }

    @Throws(NoSuchAlgorithmException::class)
    fun generateKeyPair(): KeyPair {
        val keyGenerator: KeyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyGenerator.initialize(2048)
        return keyGenerator.genKeyPair()
    }

    /**
     * Encrypts data for the holder of the key: the data with a new AES-256-GCM key, that key with RSA-OAEP
     * (SHA-256). The map holds the encrypted key, the iv and the encrypted data, each Base64-encoded.
     */
    fun encrypt(data: String?, key: RSAPublicKey?): ScanDataMap {
        // Each call makes a fresh AES key and a random 12-byte iv, so no key and iv pair is reused
        // across calls.
        val secret = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(128, iv))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val map = ScanDataMap()
        map["alg"] = "RSA-OAEP-256"
        map["enc"] = "A256GCM"
        // Example: a 2048-bit RSA key wraps the 32-byte AES key into 256 bytes, which Base64 turns
        // into 344 characters.
        map["key"] = Base64.encodeToString(rsa.doFinal(secret.encoded), Base64.NO_WRAP)
        map["iv"] = Base64.encodeToString(iv, Base64.NO_WRAP)
        // GCM appends a 16-byte tag, so "hello" (5 bytes) becomes 21 bytes and 28 Base64
        // characters; null data is sealed as an empty string, which leaves only the tag.
        map["data"] = Base64.encodeToString(aes.doFinal(data.orEmpty().toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        return map
    }

    fun isJwtExpired(token: String?): Boolean {
        return if (!Utils.isNull(token)) {
            try {
                val jwt = JWT(token!!)
                // A leeway of 0 seconds counts the token as expired from its exp time on; a token
                // flagged by Utils.isNull, or one that fails to parse, also counts as expired.
                jwt.isExpired(0)
            } catch (e: Exception) {
                Timber.d(e)
                true
            }
        } else true
    }
}
