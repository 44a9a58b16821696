/*
 * Stand-in for the organisation services of each region's API server (test scope), on Backend's region routes:
 *  - getOrganisations: the organisation directory of the region the request reached, searched by the query the app
 *    sends: the institution type, the name (the whole name for an "exact" search, any word of it for a "relative"
 *    one), the zip (exact searches only) and the country ("country-shortname", else the user's country), one page
 *    (limit/offset) at a time; or, with "advanced-filters", the organisations that sign in with SSO for an email domain;
 *  - getOrganisationsForDeepLinking: one organisation by its institute id, with the card template the id names;
 *  - getLanleRiaData: the card invitations sent to the signed-in user's identifiers (the device's session, issued by
 *    AuthService, must be of that region);
 *  - getJalbeVelData: the user's answer to an invitation ("view" marks it viewed, "archive" removes it from the list);
 *  - v03/notifications-meta: the user's invitation counters (new, pending).
 * Identity requests: a [Requester] on a host under .example signs the requests its QR codes show and records what
 * the app posts to its callback URL.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

object OrganisationService {
    /** A directory entry: the organisation as the search returns it, and the email domain its members sign in with. */
    class Organisation(val json: JsonObject, val domain: String? = null) {
        val region: String get() = json.get("region").asString
        fun text(name: String): String = json.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    }

    val directory: MutableList<Organisation> = Collections.synchronizedList(mutableListOf())
    /** Card invitations as the list returns them (invitation-email, region, status, ...). */
    val invitations: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0000'").withZone(ZoneOffset.UTC)

    fun clear() {
        directory.clear()
        invitations.clear()
    }

    fun install() {
        Backend.regionRoutes["getOrganisations"] = ::searchOrganisations
        Backend.regionRoutes["getOrganisationsForDeepLinking"] = ::organisationForDeepLinking
        Backend.regionRoutes["getLanleRiaData"] = ::listInvitations
        Backend.regionRoutes["getJalbeVelData"] = ::answerInvitation
        Backend.regionRoutes["v03/notifications-meta"] = ::invitationCounters
    }

    /**
     * Adds an organisation to the directory of its country's region, with one card template per name in [cards];
     * an organisation that is not "active" carries the message its invite-only page shows.
     */
    fun add(name: String, type: String, zip: String, country: String, region: String, city: String? = null,
            status: String = "active", cards: List<String> = listOf("$name ID"), domain: String? = null): Organisation {
        val id = UUID.randomUUID().toString()
        val json = JsonObject().apply {
            addProperty("name", name)
            addProperty("type", type)
            city?.let { addProperty("city", it) }
            addProperty("country", country)
            addProperty("zip", zip)
            addProperty("region", region)
            addProperty("institute-id", id)
            addProperty("account-id", "acct-$id")
            addProperty("sso-login-required", "false")
            addProperty("institution-status", status)
            if (status != "active") add("error", JsonObject().apply {
                addProperty("error-message", "$name issues its cards by invitation only.")
            })
            add("cards", JsonArray().apply {
                cards.forEach { cardName ->
                    add(JsonObject().apply {
                        addProperty("card-name", cardName)
                        addProperty("card-title", cardName)
                        addProperty("card-template-id", "tpl-" + UUID.randomUUID())
                        addProperty("issuance-type", "request")
                    })
                }
            })
        }
        return Organisation(json, domain).also { directory += it }
    }

    /**
     * Invites [email] to a card of [organisation]; the link is an app link on the web host of the organisation's
     * region, carrying the card's deep link after "dl=".
     */
    fun invite(email: String, organisation: Organisation, status: String = "new"): JsonObject {
        val id = UUID.randomUUID().toString()
        val template = organisation.json.getAsJsonArray("cards")[0].asJsonObject.get("card-template-id").asString
        val web = Backend.regions[organisation.region]!!.webHost
        return JsonObject().apply {
            addProperty("invitation-id", id)
            addProperty("template-id", template)
            addProperty("institution-name", organisation.text("name"))
            addProperty("institution-id", organisation.text("institute-id"))
            addProperty("invitation-email", email.lowercase())
            addProperty("invitation-link", "https://$web/open?dl=" + URLEncoder.encode(
                "id123://search123/institution/create-card?iid=${organisation.text("institute-id")}&ctid=$template&invitation=$id", "UTF-8"))
            addProperty("status", status)
            addProperty("sent-on", STAMP.format(Instant.now()))
            addProperty("region", organisation.region)
        }.also { invitations += it }
    }

    private fun words(text: String) = text.lowercase().split(Regex("\\W+")).filter { it.length > 1 }

    private fun searchOrganisations(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val filters = request.json.getAsJsonObject("advanced-filters")
        val found = if (filters != null) {
            val domain = filters.get("domain")?.asString?.lowercase()
            val ssoOnly = filters.get("sso-enabled")?.asBoolean == true
            directory.filter { it.region == region.abbr && it.domain != null && it.domain == domain &&
                    (!ssoOnly || it.text("sso-login-required") == "true") }
        } else {
            val type = request.string("type").orEmpty()
            val name = request.string("search-name").orEmpty().trim()
            if (name.isEmpty()) return Backend.Reply(200, Backend.failure("OS400", "Enter the name of the organisation."))
            val relative = request.string("search-type") == "relative"
            val zip = request.string("zip").orEmpty().trim()
            val country = request.string("country-shortname").takeUnless { it.isNullOrEmpty() }
                ?: request.string("user-country-shortname").orEmpty()
            directory.filter { org ->
                org.region == region.abbr &&
                        (type.isEmpty() || org.text("type") == type) &&
                        (country.isEmpty() || org.text("country").equals(country, ignoreCase = true)) &&
                        if (relative) words(name).any { it in words(org.text("name")) }
                        else org.text("name").contains(name, ignoreCase = true) && (zip.isEmpty() || org.text("zip") == zip)
            }
        }
        val offset = request.string("offset")?.toIntOrNull() ?: 0
        val limit = request.string("limit")?.toIntOrNull() ?: found.size
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("total-found", found.size)
            add("organizations", JsonArray().apply { found.drop(offset).take(limit).forEach { add(it.json) } })
        })
    }

    private fun organisationForDeepLinking(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val organisation = directory.firstOrNull { it.region == region.abbr && it.text("institute-id") == request.string("institute-id") }
            ?: return Backend.Reply(200, Backend.failure("OS404", "This organisation is not in the directory."))
        val json = organisation.json.deepCopy()
        val template = request.string("template-id")
        if (!template.isNullOrEmpty()) {
            val cards = json.getAsJsonArray("cards").filter { it.asJsonObject.get("card-template-id").asString == template }
            json.add("cards", JsonArray().apply { cards.forEach { add(it) } })
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("total-found", 1)
            add("organization", json)
        })
    }

    /** The session of the signed-in device that sent the request (issued by AuthService in this region), or null. */
    private fun session(request: Backend.Request, region: Backend.RegionStore): AuthService.Session? =
        AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }

    private fun signedOut() = Backend.Reply(200, Backend.failure("SB401", "Your session has ended. Please sign in again."))

    /** The open invitations to these addresses, oldest first. */
    private fun openInvitations(emails: Collection<String>) = synchronized(invitations) {
        invitations.filter { it.get("invitation-email").asString in emails && it.get("status").asString != "archived" }
    }

    /** The user's invitations: those sent to any of the identifiers the app sends (the account's emails). */
    private fun listInvitations(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        val emails = (request.json.getAsJsonArray("identifiers")?.map { it.asString.lowercase() } ?: emptyList()) + session.email
        val offset = request.json.get("offset")?.asInt ?: 0
        val limit = request.json.get("limit")?.asInt ?: 10
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("card-invitations", JsonArray().apply { openInvitations(emails).drop(offset).take(limit).forEach { add(it) } })
        })
    }

    /** The account's invitation counters: "new" ones not yet opened, "pending" ones not yet accepted. */
    private fun invitationCounters(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val session = session(request, region) ?: return signedOut()
        val open = openInvitations(listOf(session.email)).map { it.get("status").asString }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("card-invitations", JsonObject().apply {
                addProperty("new", open.count { it == "new" })
                addProperty("pending", open.count { it == "new" || it == "viewed" })
            })
        })
    }

    private fun answerInvitation(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        session(request, region) ?: return signedOut()
        val invitation = invitations.firstOrNull { it.get("invitation-id").asString == request.string("invitation-id") }
            ?: return Backend.Reply(200, Backend.failure("IV404", "This invitation no longer exists."))
        val action = request.string("action")
        val message = when (action) {
            "view" -> "Invitation viewed".also {
                if (invitation.get("status").asString == "new") invitation.addProperty("status", "viewed")
            }
            "archive" -> "Invitation deleted".also { invitation.addProperty("status", "archived") }
            else -> return Backend.Reply(200, Backend.failure("IV400", "Unknown action."))
        }
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "success")
            addProperty("action", action)
            addProperty("message", message)
        })
    }

    /**
     * A requester of identity data on a host under .example: it signs identity requests (JWTs, RS256) that carry its
     * name, what it asks for, its public key and its callback URL, and its callback checks the request it is
     * answered for, decrypts the fields the app shares and records them in [answers].
     */
    class Requester(val host: String, val name: String) {
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val callbackUrl = "https://$host/identity/callback"
        /** The fields of each answer received, decrypted. */
        val answers: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

        init {
            Backend.routes["$host/identity/callback"] = ::callback
        }

        /** A request for these card fields of the card [template], valid for [validFor] (negative: already expired). */
        fun request(template: String, topic: String, text: String, fields: List<String>, validFor: Duration = Duration.ofMinutes(10)): String {
            val now = Instant.now().epochSecond
            val payload = JsonObject().apply {
                addProperty("iss", name)
                addProperty("template-name", template)
                addProperty("topic", topic)
                addProperty("request", text)
                add("fields", JsonArray().apply { fields.forEach { add(it) } })
                addProperty("callback-url", callbackUrl)
                addProperty("public-key", "-----BEGIN PUBLIC KEY-----\n" + MIME.encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----")
                addProperty("iat", now)
                addProperty("exp", now + validFor.seconds)
            }
            val unsigned = B64URL.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." +
                    B64URL.encodeToString(payload.toString().toByteArray())
            val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(unsigned.toByteArray()) }.sign()
            return unsigned + "." + B64URL.encodeToString(signature)
        }

        private fun signedByMe(token: String): Boolean = runCatching {
            val unsigned = token.substringBeforeLast('.')
            Signature.getInstance("SHA256withRSA").apply { initVerify(keys.public); update(unsigned.toByteArray()) }
                .verify(Base64.getUrlDecoder().decode(token.substringAfterLast('.')))
        }.getOrDefault(false)

        private fun callback(request: Backend.Request): Backend.Reply {
            val token = request.string("token").orEmpty()
            val credentials = request.json.getAsJsonObject("credentials")
            if (!signedByMe(token) || credentials == null) {
                return Backend.Reply(200, JsonObject().apply {
                    addProperty("status", "failure")
                    addProperty("title", "Request not recognised")
                    addProperty("message", "$name did not send this request.")
                })
            }
            val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
            rsa.init(Cipher.DECRYPT_MODE, keys.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            val secret = SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(credentials.get("key").asString)), "AES")
            val aes = Cipher.getInstance("AES/GCM/NoPadding")
            aes.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, Base64.getDecoder().decode(credentials.get("iv").asString)))
            val fields = String(aes.doFinal(Base64.getDecoder().decode(credentials.get("data").asString)), Charsets.UTF_8)
            answers += JsonParser.parseString(fields).asJsonObject
            return Backend.Reply(200, JsonObject().apply {
                addProperty("status", "success")
                addProperty("title", "Thank you")
                addProperty("message", "$name received your information.")
            })
        }

        private companion object {
            val B64URL: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
            val MIME: Base64.Encoder = Base64.getMimeEncoder(64, "\n".toByteArray())
        }
    }
}
