/*
 * Stand-in for the profile services of each region's API server (test scope), on Backend's region routes, around
 * AuthService's sign-in routes:
 *  - v02/authenticate-user sent as multipart (the registration form: a "json" part and the "photo" part): the json
 *    part goes on to AuthService's authenticate-user, which mails the code; the profile it carries ("user") and the
 *    photo wait with the auth token, and become the account's profile and photo once verify-user accepts that code;
 *  - v02/check-user also answers for phone numbers (registered when an account has that phone) and says that a
 *    change of credentials needs a code ("authentication-required");
 *  - v02/authenticate-user with a credential action (add-credential, add-alternate-email, update-credential,
 *    unlink-credential, unlink-alternate-email) from a signed-in device: mails a code to the phone or address
 *    checked (an email change: one to the old address and one to the new, verified together as "old:new");
 *    verify-user with the right code then changes the account (its phone, alternate emails or primary email);
 *  - v02/update-user (multipart "json" + optional "photo"): saves the profile fields and the photo, or removes the
 *    photo ("unlink-photo"), and answers with the account's profile; photos are served at photos/<id>.jpg.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ProfileService {
    /** A photo as uploaded: its file name and bytes. */
    class Photo(val name: String, val bytes: ByteArray)

    /** A credential change waiting for its code: the signed-in session, the action, the value and the code. */
    class Change(val session: AuthService.Session, val action: String, val value: String, val code: String)

    /** Registrations waiting for their code, by auth token: the profile sent and the photo. */
    private val registrations: MutableMap<String, Pair<JsonObject, Photo?>> = ConcurrentHashMap()
    /** What check-user was asked about (phone or email), by the auth token it gave. */
    private val checks: MutableMap<String, String> = ConcurrentHashMap()
    private val changes: MutableMap<String, Change> = ConcurrentHashMap()
    /** Each account's photo, by "region/email". */
    val photos: MutableMap<String, Photo> = ConcurrentHashMap()
    private val random = SecureRandom()

    fun photo(region: String, email: String): Photo? = photos["$region/${email.lowercase()}"]

    fun clear() {
        registrations.clear()
        checks.clear()
        changes.clear()
        photos.clear()
        Backend.regionRoutes.keys.removeIf { it.startsWith("photos/") }
    }

    fun install() {
        val checkUser = Backend.regionRoutes.getValue("v02/check-user")
        val authenticate = Backend.regionRoutes.getValue("v02/authenticate-user")
        val verify = Backend.regionRoutes.getValue("v02/verify-user")
        Backend.regionRoutes["v02/check-user"] = { request, region ->
            val identifier = request.string("identifier")?.trim()?.lowercase().orEmpty()
            val reply = if (request.string("identifier-type") == "phone") checkPhone(identifier, region) else checkUser(request, region)
            if (succeeded(reply)) {
                val body = reply.body as JsonObject
                body.addProperty("authentication-required", true)
                checks[body.getAsJsonObject("data").get("auth-token").asString] = identifier
            }
            reply
        }
        Backend.regionRoutes["v02/authenticate-user"] = { request, region ->
            val parts = multipart(request)
            if (parts != null) {
                val json = Backend.Request(request.host, request.method, request.path, parts["json"]?.bytes?.toString(Charsets.UTF_8).orEmpty())
                authenticate(json, region).also { reply ->
                    if (succeeded(reply)) {
                        registrations[json.string("auth-token")!!] =
                            (json.json.getAsJsonObject("user") ?: JsonObject()) to parts["photo"]
                    }
                }
            } else if (request.string("action") in CREDENTIAL_ACTIONS) {
                changeCredential(request, region)
            } else authenticate(request, region)
        }
        Backend.regionRoutes["v02/verify-user"] = { request, region ->
            val authToken = request.string("auth-token")
            val change = changes[authToken]
            if (change != null) verifyChange(authToken!!, change, request, region) else {
                val registration = registrations[authToken]
                verify(request, region).also { reply ->
                    if (succeeded(reply) && registration != null) {
                        registrations.remove(authToken)
                        val email = AuthService.sessions.getValue((reply.body as JsonObject).get("user-token").asString).email
                        val profile = SyncService.account(region.abbr, email).profile
                        registration.first.entrySet().forEach { (name, value) -> if (!value.isJsonNull) profile.add(name, value) }
                        registration.second?.let { savePhoto(region, email, it) }
                    }
                }
            }
        }
        Backend.regionRoutes["v02/update-user"] = ::updateUser
    }

    private val CREDENTIAL_ACTIONS = setOf("add-credential", "add-alternate-email", "update-credential",
        "unlink-credential", "unlink-alternate-email")

    private fun succeeded(reply: Backend.Reply) =
        (reply.body as? JsonObject)?.get("status")?.asString == "success"

    private fun session(request: Backend.Request, region: Backend.RegionStore): AuthService.Session? =
        AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }

    private fun ended() = Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))

    /** The phone numbers of the region's accounts. */
    private fun phoneOwner(phone: String, region: Backend.RegionStore): String? =
        region.users.keys.firstOrNull { SyncService.account(region.abbr, it).profile.get("phone")?.asString == phone }

    private fun checkPhone(phone: String, region: Backend.RegionStore): Backend.Reply {
        if (!phone.removePrefix("+").all { it.isDigit() } || phone.length < 5) {
            return Backend.Reply(200, Backend.failure("E104", "Enter a valid phone number."))
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("data", JsonObject().apply {
                addProperty("registered", (phoneOwner(phone, region) != null).toString())
                addProperty("auth-token", UUID.randomUUID().toString())
            })
        })
    }

    private fun mail(address: String): String =
        (random.nextInt(900000) + 100000).toString().also { code ->
            AuthService.mailbox.getOrPut(address.lowercase()) { java.util.Collections.synchronizedList(mutableListOf()) } += code
        }

    private fun changeCredential(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val authToken = request.string("auth-token")
        val session = session(request, region) ?: return ended()
        val checked = checks[authToken] ?: return ended()
        val action = request.string("action")!!
        val value = request.string("value")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: checked
        val code = if (action == "update-credential") mail(session.email) + ":" + mail(value) else mail(value)
        changes[authToken!!] = Change(session, action, value, code)
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "A verification code was sent.")
            addProperty("auth-token", authToken)
        })
    }

    private fun verifyChange(authToken: String, change: Change, request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        if (request.string("verification-code") != change.code) {
            return Backend.Reply(200, Backend.failure("E303", "The verification code is not valid."))
        }
        changes.remove(authToken)
        checks.remove(authToken)
        val session = AuthService.sessions[change.session.userToken] ?: return ended()
        val account = SyncService.account(region.abbr, session.email)
        val alternates = account.profile.getAsJsonArray("alternate-emails") ?: JsonArray().also { account.profile.add("alternate-emails", it) }
        val isPhone = !change.value.contains('@')
        when (change.action) {
            "add-credential", "add-alternate-email" ->
                if (isPhone) account.profile.addProperty("phone", change.value)
                else if (alternates.none { it.asString == change.value }) alternates.add(change.value)
            "unlink-credential", "unlink-alternate-email" ->
                if (isPhone) account.profile.remove("phone")
                else alternates.removeAll { it.asString == change.value }
            "update-credential" -> moveAccount(session, change.value, region)
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "Verified")
            addProperty("action", change.action)
            addProperty("user-token", session.userToken)
            addProperty("device-token", session.deviceToken)
        })
    }

    /** The account, its photo and its sessions move to the new primary email. */
    private fun moveAccount(session: AuthService.Session, email: String, region: Backend.RegionStore) {
        val old = SyncService.account(region.abbr, session.email)
        val moved = SyncService.account(region.abbr, email)
        old.profile.entrySet().forEach { (name, value) -> moved.profile.add(name, value) }
        moved.devices += old.devices
        moved.cards += old.cards
        region.users.remove(session.email)
        region.register(email)
        photos.remove("${region.abbr}/${session.email}")?.let { photos["${region.abbr}/$email"] = it }
        AuthService.sessions.values.filter { it.email == session.email && it.region == region.abbr }.forEach {
            AuthService.sessions[it.userToken] = AuthService.Session(email, it.region, it.userToken, it.deviceToken)
        }
    }

    private fun savePhoto(region: Backend.RegionStore, email: String, photo: Photo) {
        val id = UUID.randomUUID().toString()
        photos["${region.abbr}/$email"] = photo
        Backend.regionRoutes["photos/$id.jpg"] = { _, _ -> Backend.Reply(200, photo.bytes) }
        SyncService.account(region.abbr, email).profile.addProperty("photo", "https://${region.apiHost}/api/app/idee/photos/$id.jpg")
    }

    private fun updateUser(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val parts = multipart(request) ?: emptyMap()
        val json = Backend.Request(request.host, request.method, request.path, parts["json"]?.bytes?.toString(Charsets.UTF_8) ?: request.body)
        val session = session(json, region) ?: return ended()
        val account = SyncService.account(region.abbr, session.email)
        when (json.string("action")) {
            "unlink-photo" -> {
                photos.remove("${region.abbr}/${session.email}")
                account.profile.remove("photo")
            }
            else -> {
                val user = json.json.getAsJsonObject("user") ?: JsonObject()
                user.entrySet().filter { it.key != "photo" && !it.value.isJsonNull }.forEach { (name, value) -> account.profile.add(name, value) }
                val first = account.profile.get("first-name")?.asString.orEmpty()
                val last = account.profile.get("last-name")?.asString.orEmpty()
                account.profile.addProperty("full-name", "$first $last".trim())
                parts["photo"]?.let { savePhoto(region, session.email, it) }
            }
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("message", "Your profile has been updated.")
            add("user", account.profile.deepCopy().apply {
                addProperty("email", account.email)
                if (!has("alternate-emails")) add("alternate-emails", JsonArray())
            })
        })
    }

    /** The parts of a multipart/form-data body by name, or null when the body is not multipart. */
    private fun multipart(request: Backend.Request): Map<String, Photo>? {
        val text = String(request.bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("--")) return null
        val boundary = text.substringBefore("\r\n")
        return text.split(boundary).drop(1).filter { it.startsWith("\r\n") }.associate { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1]
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            name to Photo(fileName, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }
}
