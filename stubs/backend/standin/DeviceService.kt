/*
 * Stand-in for the device and card unlinking services of each region's API server (test scope), on Backend's region
 * routes:
 *  - v02/authenticate-user with action "unlink-device" or "unlink-card": the signed-in device (its user and device
 *    tokens) asks to unlink one of the account's devices or cards ("value": its device identifier or card id); a code
 *    for the auth token that check-user issued is "mailed" to the account (AuthService.mailbox). Other actions go on
 *    to the services installed before;
 *  - v02/verify-user for such a sign-in: the right code removes that device or card from the account (SyncService)
 *    and answers with the asking device's tokens, as every verify-user does; a wrong code fails as the app expects;
 *  - v02/register-user-device: keeps the push token the signed-in device sends, so the server can reach that device;
 *    tests read pushTokens;
 *  - v02/logout.php: ends the session of the device's user and device tokens.
 */
package standin

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object DeviceService {
    /** The push token registered for each signed-in device, by its device token. */
    val pushTokens: MutableMap<String, String> = ConcurrentHashMap()
    /** What an unlink action removes: the account's list, the field that names an item, the answers. */
    private class Unlinkable(
        val items: (SyncService.Account) -> MutableList<JsonObject>, val key: String, val notLinked: Backend.Reply, val done: String
    )
    private val unlinkables = mapOf(
        "unlink-device" to Unlinkable({ it.devices }, "device-identifier",
            Backend.Reply(200, Backend.failure("E104", "This device is not linked to your account.")), "The device was unlinked."),
        "unlink-card" to Unlinkable({ it.cards }, "card-id",
            Backend.Reply(200, Backend.failure("E105", "This card is not linked to your account.")), "The card was unlinked.")
    )
    /** Each unlink in progress, by auth token: its action, the item to unlink and the session of the device that asked. */
    private val unlinks: MutableMap<String, Triple<String, String, AuthService.Session>> = ConcurrentHashMap()
    private val random = SecureRandom()

    fun clear() {
        unlinks.clear()
        pushTokens.clear()
    }

    fun install() {
        val authenticate = Backend.regionRoutes.getValue("v02/authenticate-user")
        val verify = Backend.regionRoutes.getValue("v02/verify-user")
        Backend.regionRoutes["v02/authenticate-user"] = { request, region ->
            if (request.string("action") in unlinkables) unlink(request, region) else authenticate(request, region)
        }
        Backend.regionRoutes["v02/verify-user"] = { request, region ->
            if (unlinks.containsKey(request.string("auth-token"))) verifyUnlink(request, region) else verify(request, region)
        }
        Backend.regionRoutes["v02/logout.php"] = ::logout
        Backend.regionRoutes["v02/register-user-device"] = ::registerUserDevice
    }

    private fun session(request: Backend.Request, region: Backend.RegionStore) =
        AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }

    private fun signedOut() = Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))

    private fun unlink(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        val authToken = request.string("auth-token")
        val signIn = AuthService.signIns[authToken]?.takeIf { it.region == region.abbr && it.email == session.email }
            ?: return signedOut()
        val action = request.string("action")!!
        val unlinkable = unlinkables.getValue(action)
        val item = request.string("value")
        if (unlinkable.items(SyncService.account(region.abbr, session.email)).none { it.get(unlinkable.key)?.asString == item }) {
            return unlinkable.notLinked
        }
        signIn.action = action
        signIn.code = (random.nextInt(900000) + 100000).toString()
        unlinks[authToken!!] = Triple(action, item!!, session)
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
        val (action, item, session) = unlinks.remove(authToken)!!
        val unlinkable = unlinkables.getValue(action)
        unlinkable.items(SyncService.account(region.abbr, signIn.email)).removeIf { it.get(unlinkable.key)?.asString == item }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", unlinkable.done)
            addProperty("action", action)
            addProperty("user-token", session.userToken)
            addProperty("device-token", session.deviceToken)
        })
    }

    private fun registerUserDevice(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        pushTokens[session.deviceToken] = request.string("device-notification-token") ?: ""
        return Backend.Reply(200, JsonObject().apply { addProperty("status", "success") })
    }

    private fun logout(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        AuthService.sessions.remove(session.userToken)
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "You have been logged out.")
        })
    }
}
