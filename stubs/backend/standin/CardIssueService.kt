/*
 * Stand-in for the card issuance of each region's API server (test scope): the card templates of the directory's
 * organisations with their fields, and card requests sent through their workflow steps ("initialize", then
 * "create-card" and, for a template with a photo, "upload-photo" with the three images). A request that has done all
 * its steps becomes a card of the account (SyncService), pending the issuer's approval when the template or a
 * filled-in field needs it; approve() approves it.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CardIssueService {
    /**
     * A card template of an organisation: its fields (as the app reads them), whether it asks for a photo, the
     * identity provider ("google", "microsoft", "sso") whose sign-in it requires before the card is looked up, and
     * the fields by which the issuer looks up the holder first (each entry of [roster]: one holder's values by key).
     */
    class Template(val id: String, val organisation: OrganisationService.Organisation, val name: String,
                   val fields: List<JsonObject>, val photo: Boolean, val moderation: Boolean, val sso: String?,
                   val authentication: List<JsonObject>, val roster: List<Map<String, String>>)

    /** A card request in progress or done: the values and image parts sent, the steps still to do. */
    class CardRequest(val cardId: String, val template: Template, val email: String, val region: String) {
        val values: MutableMap<String, String> = ConcurrentHashMap()
        val images: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val steps: MutableList<String> = Collections.synchronizedList(mutableListOf())
        var card: JsonObject? = null
    }

    val templates: MutableMap<String, Template> = ConcurrentHashMap()
    /** Card requests by the api-token that "initialize" handed out. */
    val requests: MutableMap<String, CardRequest> = ConcurrentHashMap()

    fun clear() {
        templates.clear()
        requests.clear()
    }

    fun install() {
        Backend.regionRoutes["postCard"] = ::postCard
        Backend.regionRoutes["postCardWithImages"] = ::postCard
        Backend.regionRoutes["postCardWithThumbnail"] = ::postCard
    }

    /** A field of a template: shown, editable, maybe required or needing the issuer's approval. */
    fun field(key: String, label: String, required: Boolean = false, moderated: Boolean = false, type: String = "text") =
        JsonObject().apply {
            addProperty("field-key", key)
            addProperty("field-label", label)
            addProperty("field-type", type)
            addProperty("field-visible", true)
            addProperty("field-editable", true)
            addProperty("field-required", required)
            addProperty("field-moderation-required", moderated)
        }

    /** Gives the organisation's card [name] (one of those it was added with) its fields. */
    fun template(organisation: OrganisationService.Organisation, name: String, fields: List<JsonObject>,
                 photo: Boolean = false, moderation: Boolean = false, sso: String? = null,
                 authentication: List<JsonObject> = emptyList(), roster: List<Map<String, String>> = emptyList()): Template {
        val id = organisation.json.getAsJsonArray("cards").map { it.asJsonObject }
            .first { it.get("card-name").asString == name }.get("card-template-id").asString
        return Template(id, organisation, name, fields, photo, moderation, sso, authentication, roster).also { templates[id] = it }
    }

    /** The issuer approves the card: it is no longer pending on the dashboard. */
    fun approve(cardId: String) {
        val card = requests.values.firstOrNull { it.cardId == cardId }?.card ?: error("no card $cardId")
        card.getAsJsonObject("card-design").apply {
            addProperty("under-moderation", false)
            remove("moderation-text")
            remove("banner-text")
        }
    }

    private fun session(request: Backend.Request, region: Backend.RegionStore): AuthService.Session? =
        AuthService.sessions[request.string("user-token")]
            ?.takeIf { it.region == region.abbr && it.deviceToken == request.string("device-token") }

    private fun failure(code: String, message: String) = Backend.Reply(200, Backend.failure(code, message))

    private fun postCard(request: Backend.Request, region: Backend.RegionStore): Backend.Reply {
        val parts = multipart(request.body)
        val json = parts["json"]?.let { JsonParser.parseString(it).asJsonObject } ?: request.json
        val sent = Backend.Request(request.host, request.method, request.path, json.toString())
        val session = session(sent, region) ?: return failure("SB401", "Your session has ended. Please sign in again.")
        val step = sent.string("step-action")
        if (step == "initialize") return initialize(sent, session, region)
        val cardRequest = requests[sent.string("api-token")]?.takeIf { it.email == session.email }
            ?: return failure("CI403", "This card request is not known.")
        if (step != cardRequest.steps.firstOrNull()) return failure("CI409", "This step is not due.")
        val images = parts.keys.filter { it.startsWith("img") }
        if (step == "upload-photo" && images.size < 3) return failure("CI422", "Add a photo of yourself.")
        val refused = if (step == "check-card-exists") lookUp(sent, cardRequest) else fillIn(sent, cardRequest)
        if (refused != null) return refused
        if (step == "upload-photo") cardRequest.images += images
        cardRequest.steps.remove(step)
        if (cardRequest.steps.isEmpty()) issue(cardRequest)
        return success(cardRequest)
    }

    private fun initialize(request: Backend.Request, session: AuthService.Session, region: Backend.RegionStore): Backend.Reply {
        val template = templates[request.string("card-template-id")]
            ?.takeIf { it.organisation.region == region.abbr && it.organisation.text("institute-id") == request.string("institute-id") }
            ?: return failure("CI404", "This card is not issued here.")
        val cardRequest = CardRequest(UUID.randomUUID().toString(), template, session.email, region.abbr)
        if (template.sso != null || template.authentication.isNotEmpty()) cardRequest.steps += "check-card-exists"
        cardRequest.steps += "create-card"
        if (template.photo) cardRequest.steps += "upload-photo"
        requests["api-" + UUID.randomUUID()] = cardRequest
        return success(cardRequest)
    }

    private fun sentValues(request: Backend.Request): Map<String, String> =
        request.json.getAsJsonArray("fields")?.map { JsonParser.parseString(it.asString).asJsonObject }
            ?.associate { it.get("field-key").asString to it.get("field-value").asString } ?: emptyMap()

    /** The issuer looks the holder up by the authentication fields; no holder with those values gives an error. */
    private fun lookUp(request: Backend.Request, cardRequest: CardRequest): Backend.Reply? {
        val template = cardRequest.template
        if (template.sso != null) return failure("CI401", "Sign in with your organisation first.")
        val values = sentValues(request)
        val keys = template.authentication.map { it.get("field-key").asString }
        if (template.roster.any { holder -> keys.all { holder[it] == values[it]?.trim() } }) return null
        return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "failure")
            add("error-info", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("field-key", keys.first())
                    addProperty("error-code", "CI404")
                    addProperty("error-message", "${template.organisation.text("name")} has no ${template.name} holder with this ${template.authentication.first().get("field-label").asString.lowercase()}.")
                })
            })
        })
    }

    /** Keeps the values sent; a required field left empty gives its error (and nothing is kept). */
    private fun fillIn(request: Backend.Request, cardRequest: CardRequest): Backend.Reply? {
        val values = sentValues(request)
        val missing = cardRequest.template.fields.filter {
            it.get("field-required").asBoolean && values[it.get("field-key").asString].isNullOrBlank()
        }
        if (missing.isNotEmpty()) return Backend.Reply(200, JsonObject().apply {
            addProperty("status", "failure")
            add("error-info", JsonArray().apply {
                missing.forEach { field ->
                    add(JsonObject().apply {
                        addProperty("field-key", field.get("field-key").asString)
                        addProperty("error-code", "CI422")
                        addProperty("error-message", field.get("field-label").asString + " is required.")
                    })
                }
            })
        })
        cardRequest.values.putAll(values)
        return null
    }

    /** The card the request becomes, given to the account; pending while the issuer has to approve it. */
    private fun issue(cardRequest: CardRequest) {
        val template = cardRequest.template
        val pending = template.moderation || template.fields.any {
            it.get("field-moderation-required").asBoolean && !cardRequest.values[it.get("field-key").asString].isNullOrBlank()
        }
        val card = cardJson(cardRequest).apply {
            addProperty("expired", "false")
            add("card-design", JsonObject().apply {
                addProperty("card-active", true)
                addProperty("under-moderation", pending)
                if (pending) {
                    addProperty("moderation-text", "Waiting for ${template.organisation.text("name")} to approve")
                    addProperty("banner-text", "Pending approval")
                }
            })
        }
        cardRequest.card = card
        SyncService.addCard(cardRequest.region, cardRequest.email, card)
    }

    private fun cardJson(cardRequest: CardRequest) = JsonObject().apply {
        val template = cardRequest.template
        addProperty("card-id", cardRequest.cardId)
        addProperty("card-template-id", template.id)
        addProperty("card-name", template.name)
        addProperty("card-title", template.name)
        addProperty("institute-id", template.organisation.text("institute-id"))
        addProperty("organization", template.organisation.text("name"))
        addProperty("issuance-type", "request")
        addProperty("api-token", requests.entries.first { it.value === cardRequest }.key)
        template.sso?.let { idp ->
            add("sso-settings", JsonObject().apply {
                addProperty("source-idp", idp)
                addProperty("force-sso", true)
            })
        }
        add("authentication-fields", JsonArray().apply { template.authentication.forEach { add(it) } })
        add("fields", JsonArray().apply {
            template.fields.forEach { field ->
                add(field.deepCopy().apply { cardRequest.values[field.get("field-key").asString]?.let { addProperty("field-value", it) } })
            }
        })
    }

    private fun success(cardRequest: CardRequest) = Backend.Reply(200, JsonObject().apply {
        addProperty("status", "success")
        addProperty("institute-id", cardRequest.template.organisation.text("institute-id"))
        add("card", cardJson(cardRequest))
        if (cardRequest.template.sso != null) add("sso-settings", JsonObject().apply { addProperty("sso-enabled-email", cardRequest.email) })
        add("workflow-steps", JsonArray().apply { cardRequest.steps.forEach { add(it) } })
        cardRequest.steps.firstOrNull()?.let { addProperty("next-step-action", it) }
    })

    /** The parts of a multipart/form-data body by name (the boundary is its first line); none for a JSON body. */
    private fun multipart(body: String): Map<String, String> {
        if (!body.startsWith("--")) return emptyMap()
        val boundary = body.substringBefore("\r\n")
        return body.split(boundary).mapNotNull { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }
}
