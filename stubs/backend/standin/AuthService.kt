/*
 * Stand-in for the sign-in services of each region's API server (test scope), on Backend's region routes (the
 * directory lookup the email form makes first, getOrganisations, is OrganisationService's):
 *  - v02/check-user: whether the email is a user of that region, with an auth token for this sign-in;
 *  - v02/authenticate-user: makes a code for the auth token's email and action and "mails" it (kept in [mailbox]);
 *  - v02/verify-user: checks the code; the right one registers or restores the account and issues the user and
 *    device tokens (kept in [sessions], read by SyncService).
 */
package standin

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AuthService {
    /** A sign-in in progress: the email check-user was asked about, in that region; the action and code once sent. */
    class SignIn(val email: String, val region: String, var action: String? = null, var code: String? = null,
                 var device: JsonObject? = null)

    /** A signed-in device: the tokens verify-user issued for this account. */
    class Session(val email: String, val region: String, val userToken: String, val deviceToken: String)

    /** Sign-ins in progress, by the auth token check-user issued (DeviceService reads them for its own actions). */
    val signIns: MutableMap<String, SignIn> = ConcurrentHashMap()
    /** Issued sessions, by user token. */
    val sessions: MutableMap<String, Session> = ConcurrentHashMap()
    /** The codes "mailed", by email address, latest last. */
    val mailbox: MutableMap<String, MutableList<String>> = ConcurrentHashMap()

    private val random = SecureRandom()
    /** Dates as the app reads them: yyyy-MM-dd'T'HH:mm:ss+0000. */
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0000'").withZone(ZoneOffset.UTC)

    /** The last code mailed to this address. */
    fun lastCode(email: String): String? = mailbox[email.lowercase()]?.lastOrNull()

    fun clear() {
        signIns.clear()
        sessions.clear()
        mailbox.clear()
    }

    fun install() {
        Backend.regionRoutes["v02/check-user"] = ::checkUser
        Backend.regionRoutes["v02/authenticate-user"] = ::authenticateUser
        Backend.regionRoutes["v02/verify-user"] = ::verifyUser
    }

    private fun checkUser(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val email = request.string("identifier")?.trim()?.lowercase()
        if (email.isNullOrEmpty() || request.string("identifier-type") != "email" || !email.contains('@')) {
            return Backend.Reply(200, Backend.failure("E101", "Enter a valid email address."))
        }
        val authToken = UUID.randomUUID().toString()
        signIns[authToken] = SignIn(email, region.abbr)
        val registered = region.users.containsKey(email)
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("data", JsonObject().apply {
                addProperty("registered", registered.toString())
                addProperty("cards", if (registered) SyncService.account(region.abbr, email).cards.size.toString() else "0")
                addProperty("auth-token", authToken)
            })
        })
    }

    private fun authenticateUser(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val signIn = signIns[request.string("auth-token")]?.takeIf { it.region == region.abbr }
            ?: return Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))
        val action = request.string("action")
        if (action != "register" && action != "restore") {
            return Backend.Reply(200, Backend.failure("E102", "Unknown action."))
        }
        if (action == "restore" && !region.users.containsKey(signIn.email)) {
            return Backend.Reply(200, Backend.failure("E103", "No account is registered with this email address."))
        }
        signIn.action = action
        signIn.code = (random.nextInt(900000) + 100000).toString()
        signIn.device = JsonObject().apply {
            addProperty("device-identifier", request.string("device-id"))
            addProperty("device-make", request.string("device-make"))
            addProperty("device-model", request.string("device-model"))
            addProperty("device-type", request.string("device-type"))
        }
        mailbox.getOrPut(signIn.email) { java.util.Collections.synchronizedList(mutableListOf()) } += signIn.code!!
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("auth-token", request.string("auth-token"))
        })
    }

    private fun verifyUser(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val authToken = request.string("auth-token")
        val signIn = signIns[authToken]?.takeIf { it.region == region.abbr && it.code != null }
            ?: return Backend.Reply(200, Backend.failure("E302", "The verification code has expired. Please sign in again."))
        if (request.string("verification-code") != signIn.code) {
            return Backend.Reply(200, Backend.failure("E303", "The verification code is not valid."))
        }
        signIns.remove(authToken)
        region.register(signIn.email)
        val session = Session(signIn.email, region.abbr, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        sessions[session.userToken] = session
        val devices = SyncService.account(region.abbr, signIn.email).devices
        val device = signIn.device!!.apply { addProperty("device-registered", STAMP.format(Instant.now())) }
        devices.removeIf { it.get("device-identifier") == device.get("device-identifier") }
        devices += device
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "Verified")
            addProperty("action", signIn.action)
            addProperty("user-token", session.userToken)
            addProperty("device-token", session.deviceToken)
        })
    }
}
