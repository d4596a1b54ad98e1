/*
 * Robolectric tests of the OkHttp rules, run against one Backend that is started once for the
 * class. They check that a 401 leads to a single token refresh and retry, that an offline device
 * is answered only from the shared HTTP cache, and that an error carried in a 200 body reaches the
 * caller as an IOException. The tests read backend.paths(), which drains the requests recorded so
 * far, to see exactly what reached the server.
 */
package ralbenor.com.au.ralbenor.api

import android.net.ConnectivityManager
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralbenor.com.au.ralbenor.NetworkSpine
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.models.UserTokenModel
import ralbenor.com.au.ralbenor.paths
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    companion object {
        private val backend = Backend()

        @BeforeClass @JvmStatic fun start() = backend.start()

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    private val spine = NetworkSpine()

    @Test
    fun unauthorisedRefreshesAndRetriesOnce() {
        spine.config.getConfig().blockingGet()
        spine.facade.login("jane@example.com", "Secret123").blockingFirst()
        val refreshToken = spine.userDetails.getRefreshToken()
        // Keeps the real refresh token but replaces the access token with one the server rejects,
        // which forces the 401 path.
        spine.userDetails.saveSigninToken(UserTokenModel("stale", refreshToken, "signin", null))
        // Drains the login and config requests, so the next check sees only what fetchCustomer
        // sends.
        backend.paths()

        assertEquals("Jane", spine.facade.fetchCustomer().blockingFirst().firstName)
        // Exactly one retry: the rejected call, then the refresh, then the same call again.
        assertEquals(listOf("/customer", "/m-signin/mobile/refresh/token", "/customer"), backend.paths())
        // The refresh hands out a new refresh token, and the new one is stored.
        assertNotEquals(refreshToken, spine.userDetails.getRefreshToken())

        // A refresh that fails ends the call: no further retry.
        spine.userDetails.saveSigninToken(UserTokenModel("stale", "stale", "signin", null))
        assertThrows(RuntimeException::class.java) { spine.facade.fetchCustomer().blockingFirst() }
        assertEquals(listOf("/customer", "/m-signin/mobile/refresh/token"), backend.paths())
    }

    @Test
    fun offlineAsksForTheCacheOnly() {
        // Uses the plain client unless another one is passed, and returns the raw response, which
        // the caller must close.
        fun get(url: String, client: OkHttpClient = spine.factory.plainClient) = client.newCall(Request.Builder().url(url).build()).execute()
        val configUrl = spine.app.getString(R.string.config_url)
        get("https://gateway.example/elsewhere", spine.factory.tokenClient).close()
        get(configUrl).use { it.body!!.string() }
        // With no active network, the factory's clients are expected to ask the cache and nothing
        // else.
        shadowOf(spine.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        backend.paths()

        get(configUrl).use {
            assertEquals(200, it.code)
            // A null networkResponse means the body came from the cache alone.
            assertNull(it.networkResponse)
        }
        // OkHttp answers 504 when an only-if-cached request finds nothing stored.
        assertEquals(504, get("https://gateway.example/not-cached").use { it.code })
        // Both clients keep one cache: what one stored, the other finds.
        assertEquals(200, get(configUrl, spine.factory.tokenClient).use { it.code })
        // No request reached the server while the device was offline.
        assertEquals(emptyList<String>(), backend.paths())
    }

    @Test
    fun errorIn200ReachesTheCallerAsAnError() {
        spine.config.getConfig().blockingGet()
        // The Backend rejects this user name inside a 200 response, and the error must surface as
        // an IOException carrying the server's message.
        spine.facade.registerCustomer(UserDetailsModel(userName = "jane@example.com", password = "Other123"))
            .test().await()
            .assertError { it is IOException && it.message == "User name already taken" }
    }
}
