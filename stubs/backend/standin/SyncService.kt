/*
 * Stand-in for the account sync of each region's API server (test scope): v02/sync-user-data answers the signed-in
 * device (its user and device tokens, issued by AuthService's verify-user) with the account's user, devices and cards
 * from this store. Tests give an account cards with addCard.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

object SyncService {
    /** One account of a region: its profile fields, its signed-in devices and the cards issued to it. */
    class Account(val email: String) {
        val profile = JsonObject()
        val devices: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
        val cards: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
    }

    private val accounts: MutableMap<String, Account> = ConcurrentHashMap()

    fun account(region: String, email: String): Account =
        accounts.getOrPut("$region/${email.lowercase()}") { Account(email.lowercase()) }

    /** Issues a card to the account of this email in this region. */
    fun addCard(region: String, email: String, card: JsonObject) {
        account(region, email).cards += card
    }

    fun clear() = accounts.clear()

    fun install() {
        Backend.regionRoutes["v02/sync-user-data"] = ::syncUserData
    }

    private fun syncUserData(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }
            ?: return Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))
        val account = account(region.abbr, session.email)
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("user", account.profile.deepCopy().apply {
                addProperty("email", account.email)
                addProperty("user-token", session.userToken)
                if (!has("alternate-emails")) add("alternate-emails", JsonArray())
            })
            add("devices", JsonArray().apply { synchronized(account.devices) { account.devices.forEach { add(it) } } })
            add("cards", JsonArray().apply { synchronized(account.cards) { account.cards.forEach { add(it) } } })
        })
    }
}
