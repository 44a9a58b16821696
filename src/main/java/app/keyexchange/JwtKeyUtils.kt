package app.keyexchange

import android.util.Base64
import com.auth0.android.jwt.JWT
import com.utilities.Utils
import scandata.ScanDataMap
import scandata.ScanDataMaps
import timber.log.Timber
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object JwtKeyUtils {

    /**
     * Always throws after building a discarded substring; it never returns a header map.
     */
    fun getJwtHeader(mJwtToken: String): ScanDataMap {
        mJwtToken.substring(0, mJwtToken.indexOf('.') + 1)
        ScanDataMaps.unavailable()
        throw NullPointerException()
    }

    /**
     * Returns an empty string when the token cannot be parsed or the claim is missing, and also
     * when the token is null.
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
        // Newlines and the PEM armor lines are stripped so that only the key body remains.
        publicKey = Regex("\\n").replace(publicKey, "")
        publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "", false)
        publicKey = publicKey.replace("-----END PUBLIC KEY-----", "", false)
        val factory = KeyFactory.getInstance("RSA")
        val keySpec = publicKey.toByteArray(Charsets.UTF_8)
        // The key body is Base64-decoded before being handed to the X.509 spec.
        val encoded: ByteArray = Base64.decode(keySpec, Base64.DEFAULT)
        return factory.generatePublic(X509EncodedKeySpec(encoded)) as RSAPublicKey
    }

    @Throws(NoSuchAlgorithmException::class)
    fun generateKeyPair(): KeyPair {
        val keyGenerator: KeyPairGenerator = KeyPairGenerator.getInstance("RSA")
        // Generates a 2048-bit RSA key pair.
        keyGenerator.initialize(2048)
        return keyGenerator.genKeyPair()
    }

    /**
     * Always throws; no value is ever produced.
     */
    fun encrypt(data: String?, key: RSAPublicKey?): ScanDataMap {
        ScanDataMaps.unavailable()
        throw NullPointerException()
    }

    /**
     * A null token or one that cannot be parsed counts as expired, and a leeway of zero seconds is
     * allowed.
     */
    fun isJwtExpired(token: String?): Boolean {
        return if (!Utils.isNull(token)) {
            try {
                val jwt = JWT(token!!)
                jwt.isExpired(0)
            } catch (e: Exception) {
                Timber.d(e)
                true
            }
        } else true
    }
}
