/*
 * Stand-in for the dashboard services of each region's API server (test scope), on Backend's region routes:
 *  - v02/register-user-device: keeps, for the signed-in device (its user and device tokens, issued by AuthService's
 *    verify-user), the push token the app sends, so the server can reach that device; tests read pushTokens;
 *  - v02/authenticate-user with action "unlink-card": the signed-in device asks to unlink one of the account's cards
 *    ("value": its card id); a code for the auth token that check-user issued is "mailed" (AuthService.mailbox).
 *    Other actions go on to the services installed before;
 *  - v02/verify-user for such a request: the right code removes that card from the account (SyncService), a wrong
 *    one fails as the app expects; the answer carries the asking device's tokens, as every verify-user answer does.
 */
package standin

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object DashboardService {
    /** The push token registered for each signed-in device, by its device token. */
    val pushTokens: MutableMap<String, String> = ConcurrentHashMap()
    /** The card each unlink in progress is for, and the signed-in device that asked, by auth token. */
    private val unlinks: MutableMap<String, Pair<String, AuthService.Session>> = ConcurrentHashMap()
    private val random = SecureRandom()

    fun clear() {
        pushTokens.clear()
        unlinks.clear()
    }

    fun install() {
        Backend.regionRoutes["v02/register-user-device"] = ::registerUserDevice
        val authenticate = Backend.regionRoutes.getValue("v02/authenticate-user")
        val verify = Backend.regionRoutes.getValue("v02/verify-user")
        Backend.regionRoutes["v02/authenticate-user"] = { request, region ->
            if (request.string("action") == "unlink-card") unlinkCard(request, region) else authenticate(request, region)
        }
        Backend.regionRoutes["v02/verify-user"] = { request, region ->
            if (unlinks.containsKey(request.string("auth-token"))) verifyUnlink(request, region) else verify(request, region)
        }
    }

    private fun session(request: Backend.Request, region: Backend.RegionStore) =
        AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }

    private fun signedOut() = Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))

    private fun registerUserDevice(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        pushTokens[session.deviceToken] = request.string("device-notification-token") ?: ""
        return Backend.Reply(200, JsonObject().apply { addProperty("status", "success") })
    }

    private fun unlinkCard(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        val authToken = request.string("auth-token")
        val signIn = AuthService.signIns[authToken]?.takeIf { it.region == region.abbr && it.email == session.email }
            ?: return signedOut()
        val card = request.string("value")
        if (SyncService.account(region.abbr, session.email).cards.none { it.get("card-id")?.asString == card }) {
            return Backend.Reply(200, Backend.failure("E105", "This card is not linked to your account."))
        }
        signIn.action = "unlink-card"
        signIn.code = (random.nextInt(900000) + 100000).toString()
        unlinks[authToken!!] = card!! to session
        AuthService.mailbox.getOrPut(signIn.email) { java.util.Collections.synchronizedList(mutableListOf()) } += signIn.code!!
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("auth-token", authToken)
        })
    }

    private fun verifyUnlink(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val authToken = request.string("auth-token")!!
        val signIn = AuthService.signIns[authToken]?.takeIf { it.region == region.abbr && it.code != null }
            ?: return Backend.Reply(200, Backend.failure("E302", "The verification code has expired. Please sign in again."))
        if (request.string("verification-code") != signIn.code) {
            return Backend.Reply(200, Backend.failure("E303", "The verification code is not valid."))
        }
        AuthService.signIns.remove(authToken)
        val (card, session) = unlinks.remove(authToken)!!
        SyncService.account(region.abbr, signIn.email).cards.removeIf { it.get("card-id")?.asString == card }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "The card was unlinked.")
            addProperty("action", "unlink-card")
            addProperty("user-token", session.userToken)
            addProperty("device-token", session.deviceToken)
        })
    }
}
