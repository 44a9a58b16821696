/*
 * Stand-in for the device services of each region's API server (test scope), on Backend's region routes:
 *  - v02/authenticate-user with action "unlink-device": the signed-in device (its user and device tokens) asks to
 *    unlink one of the account's devices ("value": its device identifier); a code for the auth token that check-user
 *    issued is "mailed" to the account (AuthService.mailbox). Other actions go on to AuthService;
 *  - v02/verify-user for such a sign-in: the right code removes that device from the account's devices
 *    (SyncService) and answers with the asking device's tokens, as every verify-user does; a wrong code fails as
 *    the app expects;
 *  - v02/logout.php: ends the session of the device's user and device tokens.
 */
package standin

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object DeviceService {
    /** Each unlink in progress, by auth token: the device to unlink and the session of the device that asked. */
    private val unlinks: MutableMap<String, Pair<String, AuthService.Session>> = ConcurrentHashMap()
    private val random = SecureRandom()

    fun clear() = unlinks.clear()

    fun install() {
        val authenticate = Backend.regionRoutes.getValue("v02/authenticate-user")
        val verify = Backend.regionRoutes.getValue("v02/verify-user")
        Backend.regionRoutes["v02/authenticate-user"] = { request, region ->
            if (request.string("action") == "unlink-device") unlink(request, region) else authenticate(request, region)
        }
        Backend.regionRoutes["v02/verify-user"] = { request, region ->
            if (unlinks.containsKey(request.string("auth-token"))) verifyUnlink(request, region) else verify(request, region)
        }
        Backend.regionRoutes["v02/logout.php"] = ::logout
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
        val device = request.string("value")
        if (SyncService.account(region.abbr, session.email).devices.none { it.get("device-identifier")?.asString == device }) {
            return Backend.Reply(200, Backend.failure("E104", "This device is not linked to your account."))
        }
        signIn.action = "unlink-device"
        signIn.code = (random.nextInt(900000) + 100000).toString()
        unlinks[authToken!!] = device!! to session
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
        val (device, session) = unlinks.remove(authToken)!!
        SyncService.account(region.abbr, signIn.email).devices.removeIf { it.get("device-identifier")?.asString == device }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "The device was unlinked.")
            addProperty("action", "unlink-device")
            addProperty("user-token", session.userToken)
            addProperty("device-token", session.deviceToken)
        })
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
