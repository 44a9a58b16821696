/*
 * Stand-in for the notification services of each region's API server (test scope), on Backend's region routes; the
 * signed-in device's session (AuthService) names the account. Tests send notifications with [send].
 *  - v02/notifications: the account's notifications of the "message-category" asked for, newest first, not archived,
 *    "limit" from "offset"; with an "id", that one notification;
 *  - v02/update-notification: "read" / "archive" one notification by id, "read-all" / "archive-all" those of the
 *    category. (v03/notifications-meta, the invitation counters, is OrganisationService's.)
 * A notification's link can point at a web page that a test publishes with [publish] (its HTML, Open Graph tags).
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object NotificationService {
    /** A notification as the list returns it, and whether the user archived it. */
    class Sent(val json: JsonObject) {
        @Volatile var archived = false
        val id: String get() = json.get("id").asString
        val read: Boolean get() = json.get("read").asString == "true"
        fun category(): String = json.get("message-category").asString
    }

    private val inbox: MutableMap<String, MutableList<Sent>> = ConcurrentHashMap()
    private val ids = AtomicInteger(1000)
    /** Dates as the app reads a notification's: yyyy-MM-dd'T'HH:mm:ss. */
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)

    fun notifications(region: String, email: String): MutableList<Sent> =
        inbox.getOrPut("$region/${email.lowercase()}") { Collections.synchronizedList(mutableListOf()) }

    /** Sends a notification to the account, sent [minutesAgo] minutes ago; extra fields (media, redirect-url, ...) in [more]. */
    fun send(region: String, email: String, category: String, title: String, message: String, minutesAgo: Long = 0,
             more: Map<String, String> = emptyMap()): Sent {
        val json = JsonObject().apply {
            addProperty("id", "msg-${ids.incrementAndGet()}")
            addProperty("title", title)
            addProperty("message", message)
            addProperty("full-message", message)
            addProperty("view-url-option", "view_in_app")
            addProperty("sent-at", STAMP.format(Instant.now().minusSeconds(minutesAgo * 60)))
            addProperty("read", "false")
            addProperty("message-category", category)
            addProperty("is-expired", false)
            more.forEach { (key, value) -> addProperty(key, value) }
        }
        return Sent(json).also { notifications(region, email) += it }
    }

    /** The web pages published with [publish], as Backend route keys (host + path). */
    private val pages: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Serves [html] at the https [url]. */
    fun publish(url: String, html: String) {
        val key = url.removePrefix("https://")
        pages += key
        Backend.routes[key] = { Backend.Reply(200, html) }
    }

    fun clear() {
        inbox.clear()
        pages.forEach { Backend.routes.remove(it) }
        pages.clear()
    }

    fun install() {
        Backend.regionRoutes["v02/notifications"] = ::list
        Backend.regionRoutes["v02/update-notification"] = ::update
    }

    private fun session(request: Backend.Request, region: Backend.RegionStore) =
        AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }

    private fun signedOut() = Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))

    private fun list(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        val all = synchronized(notifications(region.abbr, session.email)) { notifications(region.abbr, session.email).toList() }
        val id = request.string("id")
        val found = if (!id.isNullOrEmpty()) all.filter { it.id == id } else {
            val offset = request.json.get("offset")?.takeUnless { it.isJsonNull }?.asInt ?: 0
            val limit = request.json.get("limit")?.takeUnless { it.isJsonNull }?.asInt ?: 10
            all.filter { !it.archived && it.category() == request.string("message-category") }
                .sortedByDescending { it.json.get("sent-at").asString }.drop(offset).take(limit)
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("notifications", JsonArray().apply { found.forEach { add(it.json) } })
        })
    }

    private fun update(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        val all = synchronized(notifications(region.abbr, session.email)) { notifications(region.abbr, session.email).toList() }
        val action = request.string("action")
        val chosen = when (action) {
            "read", "archive" -> all.filter { it.id == request.string("id") }.ifEmpty {
                return Backend.Reply(200, Backend.failure("NT404", "This notification no longer exists."))
            }
            "read-all", "archive-all" -> all.filter { it.category() == request.string("message-category") }
            else -> return Backend.Reply(200, Backend.failure("NT400", "Unknown action."))
        }
        chosen.forEach {
            if (action.startsWith("read")) {
                it.json.addProperty("read", "true")
                it.json.addProperty("read-at", STAMP.format(Instant.now()))
            } else it.archived = true
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("action", action)
            addProperty("message", if (action.startsWith("read")) "Marked as read" else "Archived")
        })
    }
}
