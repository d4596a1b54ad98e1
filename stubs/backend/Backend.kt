// Stand-in for the app's backend (gateway.example, api.boxoffice.example, i.evidon.com): one HTTPS server on 127.0.0.1:443.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.FileInputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves every address the app names, by path: the config (config.json, with a fresh session id)
 * and the endpoints each area registers with [route]. Requests are handled one at a time.
 * The certificate comes from the PKCS12 keystore named by -Dstub.keystore (password changeit).
 */
class Backend {
    val server = MockWebServer()
    private val routes = HashMap<String, (Call) -> MockResponse>()
    val config: JsonObject = JsonParser.parseString(data("config.json")).asJsonObject

    init {
        route("GET", "/config") { json(config.deepCopy().apply { addProperty("sessionId", mint()) }) }
    }

    // One line per area.
    val accounts = Accounts(this)
    val reminders = UsernameReminders(this)
    val shows = Shows(this)
    val showDetails = ShowDetails(this, shows)
    val showLinks = ShowLinks(this, shows, showDetails)
    val tickets = Tickets(this, shows)

    /** Registers a handler for a method and a path, e.g. route("GET", configPath("viewCustomer")). */
    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes["$method $path"] = handler
    }

    /** The path of the address that the config holds under key. */
    fun configPath(key: String): String = config[key].asString.toHttpUrl().encodedPath

    fun start() {
        server.useHttps(sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val call = Call(request)
                val handler = routes["${request.method} ${call.path}"] ?: return failure(404, "No such endpoint")
                return try {
                    synchronized(routes) { handler(call) }
                } catch (e: RuntimeException) {
                    failure(400, "Bad request: ${e.message}")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun stop() = server.shutdown()

    /** The JDK's own TLS (Robolectric puts Conscrypt first, which cannot serve here). */
    private fun sslSocketFactory(): SSLSocketFactory {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }.socketFactory
    }

    companion object {
        /** A data file of the stand-in, from the test class path. */
        fun data(name: String): String = Backend::class.java.getResource("/$name")!!.readText()
    }
}

/** One request, with its body read once. */
class Call(val request: RecordedRequest) {
    val path: String = request.path.orEmpty().substringBefore('?')
    val body: String = request.body.clone().readUtf8()
    val bearer: String? = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)

    fun json(): JsonObject = JsonParser.parseString(body).asJsonObject

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** A field of a form-encoded body. */
    fun field(name: String): String? = body.split('&').map { it.split('=', limit = 2) }
        .firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }
        ?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }
}

private val gson = Gson()
private val random = SecureRandom()

/** A new random token. */
fun mint(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

fun json(body: Any, code: Int = 200): MockResponse = MockResponse()
    .setResponseCode(code)
    .setHeader("Content-Type", "application/json")
    .setBody(gson.toJson(body))

fun failure(code: Int, message: String) = json(mapOf("error" to message), code)

/** The backend's way of refusing some requests: a 200 whose body holds "error". */
fun errorIn200(message: String) = json(mapOf("error" to message))

fun noContent(): MockResponse = MockResponse().setResponseCode(204)
