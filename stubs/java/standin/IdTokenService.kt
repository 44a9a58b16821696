// Stand-in for the token services behind Google sign-in, Firebase Auth and Microsoft sign-in, whose servers are out of
// reach here. Each issues ID tokens (JWTs with the issuer, the account's email and an expiry) for the account signed in
// to it, and checks a token as a server that receives one does: one it issued and not expired gives its email.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class IdTokenService(private val issuer: String) {
    private val issued: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** A new ID token for this account, valid for an hour. */
    fun issue(email: String): String {
        val claims = JsonObject().apply {
            addProperty("iss", issuer)
            addProperty("email", email.lowercase())
            addProperty("exp", Instant.now().epochSecond + 3600)
        }
        val part = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
        return (part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims.toString()) + "." + UUID.randomUUID()).also { issued += it }
    }

    /** The email of a token this service issued that has not expired; null for any other. */
    fun email(token: String?): String? {
        if (token == null || token !in issued) return null
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).asJsonObject
        return claims["email"].asString.takeIf { claims["exp"].asLong > Instant.now().epochSecond }
    }

    companion object {
        @JvmField val google = IdTokenService("https://accounts.google.com")
        @JvmField val firebase = IdTokenService("https://securetoken.google.com")
        @JvmField val microsoft = IdTokenService("https://login.microsoftonline.com/common/v2.0")
    }
}
