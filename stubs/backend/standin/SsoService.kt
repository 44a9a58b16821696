/*
 * Stand-in for the single sign-on side of each region's API server (test scope), on Backend's region routes:
 *  - issue(): what an organisation's sign-in page does after the user signed in there: a signed JWT (email, iid,
 *    region, exp) that the browser hands back to the app in a link, with the cards that the sign-in unlocks;
 *  - v02/activate-cards-with-token: the signed-in device (AuthService's session) sends such a token; a token this
 *    server issued, for that region and not yet used or expired, adds its cards to the account (SyncService);
 *  - v02/auto-register: a device that is not signed in to the region sends such a token, or the ID token of a
 *    Google (Firebase) or Microsoft sign-in, which is checked with that sign-in's token service (IdTokenService):
 *    its email is registered in the region (once), the device gets a session (AuthService.sessions) and the
 *    account the token's cards (an ID token has none).
 */
package standin

import com.google.gson.JsonObject
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SsoService {
    /** A token issued by an organisation's sign-in and the cards it activates. */
    class Grant(val region: String, val email: String, val iid: String, val expires: Instant, val cards: List<JsonObject>)

    private val grants: MutableMap<String, Grant> = ConcurrentHashMap()
    private val key = SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    fun clear() = grants.clear()

    fun install() {
        Backend.regionRoutes["v02/activate-cards-with-token"] = ::activateCards
        Backend.regionRoutes["v02/auto-register"] = ::autoRegister
    }

    /** The token the organisation's sign-in gives for this email, valid for an hour. */
    fun issue(region: String, email: String, iid: String, cards: List<JsonObject>): String {
        val expires = Instant.now().plusSeconds(3600)
        val payload = JsonObject().apply {
            addProperty("email", email.lowercase())
            addProperty("iid", iid)
            addProperty("region", region)
            addProperty("exp", expires.epochSecond)
        }
        val unsigned = encode("""{"alg":"HS256","typ":"JWT"}""") + "." + encode(payload.toString())
        val token = unsigned + "." + base64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(unsigned.toByteArray()))
        grants[token] = Grant(region, email.lowercase(), iid, expires, cards)
        return token
    }

    private fun encode(text: String) = base64.encodeToString(text.toByteArray())

    private fun activateCards(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }
            ?: return Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))
        val grant = take(request.string("token"), region)
            ?: return Backend.Reply(200, Backend.failure("E401", "This sign-in link is not valid or has expired."))
        grant.cards.forEach { SyncService.addCard(region.abbr, session.email, it) }
        return Backend.Reply(200, JsonObject().apply { addProperty("status", "success") })
    }

    /** The unused, unexpired grant of this token for the region, taken (a token is used once); null when none. */
    private fun take(token: String?, region: Backend.RegionStore): Grant? =
        grants[token]?.takeIf { it.region == region.abbr && it.expires.isAfter(Instant.now()) }?.also { grants.remove(token) }

    private fun autoRegister(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val token = request.string("token")
        val grant = take(token, region)
            ?: (IdTokenService.firebase.email(token) ?: IdTokenService.microsoft.email(token))
                ?.let { Grant(region.abbr, it, "", Instant.now(), emptyList()) }
            ?: return Backend.Reply(200, Backend.failure("E401", "This sign-in link is not valid or has expired."))
        val action = if (region.users.containsKey(grant.email)) "restore" else "register"
        region.register(grant.email)
        val session = AuthService.Session(grant.email, region.abbr, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        AuthService.sessions[session.userToken] = session
        grant.cards.forEach { SyncService.addCard(region.abbr, grant.email, it) }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("action", action)
            addProperty("user-token", session.userToken)
            addProperty("device-token", session.deviceToken)
        })
    }
}
