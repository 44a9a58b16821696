/*
 * Stand-in for the app's backend servers (test scope only): a small working replacement of their REST services
 * on an in-memory store, reached over HTTPS. The app keeps its https:// hosts: the JVM's proxy settings (set by
 * start()) send every connection as "CONNECT host:443" to one local MockWebServer, which answers with the
 * build-time certificate (target/standin/server.p12, trusted through the surefire argLine; see
 * shared/notes/network.md).
 *
 * Routing is on host + path:
 *  - routes["<host><path>"]: services on a fixed host (the region service, https://api-global.region-service.example/api/);
 *  - regionRoutes["<path below /api/app/<app>/>"]: the REST API of each region, served on the region's own API host
 *    (and on the app's fallback host) with that region's own store (RegionStore).
 * Later services add their handlers to these two maps. Nothing is canned: every answer follows from the store.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.utilities.AESEncryptionHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    const val REGION_SERVICE = "api-global.region-service.example"
    /** The API host the app falls back to when no region is known (Utils.getBaseUrl). */
    const val FALLBACK_API = "api.cardwallet.example"

    class Request(val host: String, val method: String, val path: String, val body: String,
                  val bytes: ByteArray = body.toByteArray()) {
        val json: JsonObject by lazy {
            runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
        }

        fun string(name: String): String? = json.get(name)?.takeUnless { it.isJsonNull }?.asString
    }

    /** An answer: a JSON object, a string, or the bytes of an image. */
    class Reply(val code: Int, val body: Any)

    class User(val email: String, val registeredAt: String)

    /** A device as it registered its regions with the region service. */
    class Device(val deviceId: String, val signInRegion: String?, val identifiers: List<String>,
                 val userToken: String?, val deviceToken: String?)

    /** One region's server: its domains and its own users. */
    class RegionStore(val abbr: String, val name: String, val apiHost: String, val webHost: String) {
        val users: MutableMap<String, User> = ConcurrentHashMap()

        /** Registers the email in this region (once), stamped as the app reads dates: yyyy-MM-dd'T'HH:mm:ss+0000. */
        fun register(email: String): User =
            users.getOrPut(email.lowercase()) { User(email.lowercase(), STAMP.format(Instant.now())) }

        /** The app version the region service announces to this region's devices; null: none announced. */
        @Volatile var appUpdate: AppUpdate? = null
    }

    /** An app version the region service announces, the message announcing it, and whether it is forced. */
    class AppUpdate(val version: String, val message: String, val force: Boolean = false)

    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0000'").withZone(ZoneOffset.UTC)

    val regions: MutableMap<String, RegionStore> = ConcurrentHashMap()
    val devices: MutableMap<String, Device> = ConcurrentHashMap()
    val routes: MutableMap<String, (Request) -> Reply> = ConcurrentHashMap()
    val regionRoutes: MutableMap<String, (Request, RegionStore) -> Reply> = ConcurrentHashMap()
    /** Hosts that answer 503, as a server that is down does. */
    val unavailable: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every request seen, as "METHOD host path". */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val gson = Gson()

    init {
        reset()
        routes["$REGION_SERVICE/api/get-regions"] = { Reply(200, regionList()) }
        routes["$REGION_SERVICE/api/register-regions"] = ::registerRegions
        routes["$REGION_SERVICE/api/get-registered-region"] = ::registeredRegion
        routes["$REGION_SERVICE/api/get-regions-metadata"] = { request ->
            Reply(200, JsonObject().apply {
                addProperty("status", "success")
                add("registrations", registrations(identifiers(request)))
            })
        }
        AuthService.install()
        SyncService.install()
        OrganisationService.install()
        DeviceService.install()
        NotificationService.install()
        ProfileService.install()
        CardIssueService.install()
        SsoService.install()
    }

    /** Empties the store and puts back the regions the service knows. */
    fun reset() {
        regions.clear()
        devices.clear()
        unavailable.clear()
        log.clear()
        AuthService.clear()
        SyncService.clear()
        OrganisationService.clear()
        DeviceService.clear()
        NotificationService.clear()
        ProfileService.clear()
        CardIssueService.clear()
        SsoService.clear()
        listOf(
            RegionStore("US", "United States", "us-api.example", "us.cardwallet.example"),
            RegionStore("EU", "Europe", "eu-api.example", "eu.cardwallet.example"),
            RegionStore("CA", "Canada", "ca-api.example", "ca.cardwallet.example"),
            RegionStore("AU", "Australia", "au-api.example", "au.cardwallet.example")
        ).forEach { regions[it.abbr] = it }
    }

    /** The region whose API is served on this host; the fallback host is the first region's. */
    fun regionOfHost(host: String): RegionStore? =
        regions.values.firstOrNull { it.apiHost == host } ?: if (host == FALLBACK_API) regions["US"] else null

    private fun regionList() = JsonObject().apply {
        addProperty("status", "success")
        addProperty("total-found", regions.size)
        add("regions", JsonArray().apply {
            regions.values.sortedBy { it.abbr }.forEach { region ->
                add(JsonObject().apply {
                    addProperty("abbr", region.abbr)
                    addProperty("name", region.name)
                    add("domains", JsonObject().apply {
                        addProperty("api", region.apiHost)
                        addProperty("web", region.webHost)
                    })
                })
            }
        })
    }

    private fun identifiers(request: Request): List<String> =
        request.json.getAsJsonArray("identifiers")?.mapNotNull { it.takeUnless { e -> e.isJsonNull }?.asString?.lowercase() }
            ?: emptyList()

    /** The regions where any of the identifiers is registered, with those users. */
    private fun registrations(identifiers: List<String>) = JsonArray().apply {
        regions.values.sortedBy { it.abbr }.forEach { region ->
            val users = identifiers.mapNotNull { region.users[it] }
            if (users.isNotEmpty()) add(JsonObject().apply {
                addProperty("region", region.abbr)
                add("users", JsonArray().apply {
                    users.forEach { user ->
                        add(JsonObject().apply {
                            addProperty("email", user.email)
                            addProperty("registered-at", user.registeredAt)
                        })
                    }
                })
            })
        }
    }

    /**
     * The region is sent by abbreviation or by name. The answer also names that region and lists every region with
     * the update it announces to a device on another app version than the announced one.
     */
    private fun registerRegions(request: Request): Reply {
        val deviceId = request.string("device-id")
        val region = request.string("region")?.let { sent -> regions[sent] ?: regions.values.firstOrNull { it.name == sent } }
        if (deviceId.isNullOrEmpty() || region == null) {
            return Reply(200, failure("RS400", "Unknown device or region"))
        }
        val identifiers = identifiers(request)
        devices[deviceId] = Device(deviceId, request.string("sign-in-region"), identifiers,
            request.string("user-token"), request.string("device-token"))
        val appVersion = request.string("app-version")
        return Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("registrations", registrations(identifiers))
            addProperty("name", region.name)
            add("data", JsonArray().apply {
                regions.values.sortedBy { it.abbr }.forEach { each ->
                    add(JsonObject().apply {
                        addProperty("name", each.name)
                        add("updates", JsonArray().apply {
                            each.appUpdate?.takeIf { it.version != appVersion }?.let { update ->
                                add(JsonObject().apply {
                                    addProperty("force-update", update.force)
                                    addProperty("message", update.message)
                                })
                            }
                        })
                    })
                }
            })
        })
    }

    /** The identifier comes AES-256-GCM encrypted under the key shared with the app; the iv is in authentication.tag. */
    private fun registeredRegion(request: Request): Reply {
        val email = runCatching {
            val iv = Base64.getDecoder().decode(request.json.getAsJsonObject("authentication").get("tag").asString)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(AESEncryptionHelper.sharedKey(), "AES"), GCMParameterSpec(128, iv))
            String(cipher.doFinal(Base64.getDecoder().decode(request.string("identifier"))), Charsets.UTF_8).lowercase()
        }.getOrElse { return Reply(200, JsonObject().apply { addProperty("status", "failure"); addProperty("code", "RS401"); addProperty("message", "Identifier cannot be read") }) }
        return Reply(200, JsonObject().apply {
            addProperty("status", "success")
            add("data", JsonObject().apply {
                addProperty("email", email)
                add("registered-regions", JsonArray().apply {
                    regions.values.sortedBy { it.abbr }.filter { it.users.containsKey(email) }.forEach { add(it.abbr) }
                })
            })
        })
    }

    fun failure(code: String, message: String) = JsonObject().apply {
        addProperty("status", "failure")
        addProperty("error-code", code)
        addProperty("error-message", message)
    }

    fun dispatch(request: Request): Reply {
        log += "${request.method} ${request.host} ${request.path}"
        if (request.host in unavailable) return Reply(503, "")
        routes[request.host + request.path]?.let { return it(request) }
        val region = regionOfHost(request.host)
        if (region != null && request.path.startsWith("/api/app/")) {
            val below = request.path.removePrefix("/api/app/").substringAfter('/')
            regionRoutes[below]?.let { return it(request, region) }
        }
        return Reply(404, failure("404", "No service at ${request.host}${request.path}"))
    }

    private val server: MockWebServer by lazy {
        MockWebServer().apply {
            useHttps(serverSslContext().socketFactory, true)
            dispatcher = object : Dispatcher() {
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                    val host = (request.getHeader(":authority") ?: request.getHeader("Host")).orEmpty().substringBefore(':')
                    val bytes = request.body.readByteArray()
                    val reply = Backend.dispatch(Request(host, request.method.orEmpty(), request.requestUrl?.encodedPath.orEmpty(), String(bytes, Charsets.UTF_8), bytes))
                    if (reply.body is ByteArray) {
                        return MockResponse().setResponseCode(reply.code).setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(reply.body))
                    }
                    val body = reply.body as? String ?: gson.toJson(reply.body)
                    return MockResponse().setResponseCode(reply.code).setHeader("Content-Type", "application/json").setBody(body)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    /**
     * Starts the server once per JVM and points the JVM's https proxy at it. It also lets Retrofit see the Android
     * platform, as on a device, so that the app's Retrofit callbacks run on the main thread (Retrofit reads
     * java.vm.name once, when its Platform class loads; OkHttp keeps its JVM platform and its trust settings).
     */
    fun start(): Int {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, Backend::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
        val port = server.port
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port.toString())
        return port
    }

    private fun serverSslContext(): SSLContext {
        val file = File(System.getProperty("standin.keyStore") ?: error("-Dstandin.keyStore is not set (surefire argLine)"))
        val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
