// Stand-in for the backend's accounts: app tokens, sign-in, token refresh, and the customer (view, register, update).
package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import okhttp3.mockwebserver.MockResponse

/**
 * Users come from users.json and from registration. Every token is minted at random; a refresh
 * replaces the access and refresh tokens, so the old ones are stale and get a 401.
 */
class Accounts(backend: Backend) {
    private class Session(val userName: String) {
        var access = mint()
        var refresh = mint()
        val signin = mint()
        var jwt = mint()
    }

    private val data = JsonParser.parseString(Backend.data("users.json")).asJsonObject
    private val clients = data.getAsJsonObject("clients")
    val users = data.getAsJsonArray("users").map { it.asJsonObject }.toMutableList()
    private val appTokens = HashSet<String>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val bySignin = HashMap<String, Session>()

    init {
        backend.route("POST", "/m-signin/mobile/app/token") { call ->
            if (call.json()["mobileApp"]?.asBoolean == true) appToken() else failure(400, "Not a mobile app")
        }
        backend.route("POST", "/m-signin/oauth/token") { call -> oauth(call) }
        backend.route("POST", "/m-signin/mobile/signin") { call ->
            if (call.bearer !in appTokens) return@route failure(401, "App token required")
            val body = call.json()
            signIn(body["username"]?.asString, body["password"]?.asString)
        }
        backend.route("POST", "/m-signin/mobile/refresh/token") { call -> refresh(call.json()["token"]?.asString) }
        backend.route("POST", "/m-signin/mobile/signin/token") { call ->
            val token = call.json()["token"]?.asString
            val session = byRefresh[token] ?: bySignin[token] ?: return@route failure(401, "invalid_grant")
            session.jwt = mint()
            json(tokens(session))
        }
        backend.route("GET", backend.configPath("viewCustomer")) { call ->
            user(call)?.let { json(customer(it)) } ?: failure(401, "Unauthorized")
        }
        backend.route("POST", backend.configPath("registerCustomer")) { call -> register(call) }
        backend.route("POST", backend.configPath("updateCustomer")) { call ->
            val user = user(call) ?: return@route failure(401, "Unauthorized")
            call.json().entrySet().filter { (key, value) -> key != "userName" && key != "customerId" && !value.isJsonNull }
                .forEach { (key, value) -> user.add(key, value) }
            noContent()
        }
    }

    /** The signed-in user whose access token the call carries, or null. */
    fun user(call: Call): JsonObject? = byAccess[call.bearer]?.let { session ->
        users.first { it["userName"].asString == session.userName }
    }

    /** Whether the call carries a live app token or user access token. */
    fun isAuthorized(call: Call) = call.bearer in appTokens || call.bearer in byAccess

    private fun oauth(call: Call): MockResponse {
        if (!isClient(call.request.getHeader("Authorization"))) return failure(401, "invalid_client")
        // A wrong user name or password under the password grant gets a 200 whose signin_token
        // holds the invalid-credentials message, and an unknown refresh token gets a 401. OAuth
        // 2.0 answers both with a 400 and the error invalid_grant.
        return when (call.field("grant_type")) {
            "client_credentials" -> appToken()
            "password" -> signIn(call.field("username"), call.field("password"))
            "refresh_token" ->
                if (call.field("app_token") in appTokens) refresh(call.field("refresh_token")) else failure(401, "invalid_client")
            else -> failure(400, "unsupported_grant_type")
        }
    }

    private fun isClient(authorization: String?): Boolean {
        val credentials = authorization?.takeIf { it.startsWith("Basic ") } ?: return false
        val (id, secret) = String(Base64.getDecoder().decode(credentials.substring(6))).split(':', limit = 2) + ""
        return clients[id]?.asString == secret
    }

    private fun appToken(): MockResponse {
        val token = mint()
        appTokens += token
        // The token is said to expire in 3600 seconds, but appTokens keeps it with no expiry, so
        // it is accepted for as long as the server runs. In OAuth 2.0, expires_in gives the
        // token's lifetime in seconds.
        return json(mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to 3600, "scope" to "app"))
    }

    private fun signIn(userName: String?, password: String?): MockResponse {
        users.firstOrNull { it["userName"].asString == userName && it["password"].asString == password }
            ?: return json(mapOf("signin_token" to INVALID_CREDENTIALS))
        val session = Session(userName!!)
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        bySignin[session.signin] = session
        return json(tokens(session))
    }

    private fun refresh(refreshToken: String?): MockResponse {
        val session = byRefresh.remove(refreshToken) ?: return failure(401, "invalid_grant")
        byAccess.remove(session.access)
        session.access = mint()
        session.refresh = mint()
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return json(tokens(session))
    }

    private fun register(call: Call): MockResponse {
        if (!isAuthorized(call)) return failure(401, "Unauthorized")
        val details = call.json()
        val userName = details["userName"]?.takeIf { !it.isJsonNull }?.asString
        if (userName.isNullOrBlank() || details["password"]?.takeIf { !it.isJsonNull }?.asString.isNullOrBlank()) {
            return failure(400, "User name and password are required")
        }
        if (users.any { it["userName"].asString.equals(userName, ignoreCase = true) }) {
            return errorIn200("User name already taken")
        }
        details.addProperty("customerId", users.maxOf { it["customerId"].asLong } + 1)
        users += details
        return noContent()
    }

    private fun tokens(session: Session) = mapOf(
        "access_token" to session.access,
        "refresh_token" to session.refresh,
        "signin_token" to session.signin,
        "jwt" to session.jwt
    )

    private fun customer(user: JsonObject) = user.deepCopy().apply { remove("password") }

    companion object {
        const val INVALID_CREDENTIALS = "Customer does not exist, or supplied credentials are invalid."
    }
}
