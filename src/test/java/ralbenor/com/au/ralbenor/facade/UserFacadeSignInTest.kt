/*
 * Checks sign-in against the Backend. A wrong password throws and stores nothing. The right one,
 * chained with the config and customer fetches, leaves access and refresh tokens stored and keeps
 * the config's session id under SESSION_ID.
 */
package ralbenor.com.au.ralbenor.facade

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralbenor.com.au.ralbenor.NetworkSpine
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence.Companion.SESSION_ID
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class UserFacadeSignInTest {
    companion object {
        private val backend = Backend()

        @BeforeClass @JvmStatic fun start() = backend.start()

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    @Test
    fun signInStoresTokensAndSessionOnlyForTheRightPassword() {
        val spine = NetworkSpine()
        val user = spine.userDetails
        // This session id comes from the config loaded before any sign-in, and the successful
        // sign-in must leave the same value stored.
        val sessionId = spine.config.getConfig().blockingGet().sessionId

        assertThrows(IllegalStateException::class.java) { spine.facade.login("jane@example.com", "wrong").blockingFirst() }
        assertFalse(user.isLoggedIn())
        // Chaining with ?: makes this fail if any one of the three values was stored.
        assertNull(user.getAccessToken() ?: user.getRefreshToken() ?: spine.prefs.getString(SESSION_ID, null))

        // As SignInFragment joins it: sign in, then the config, then the customer.
        val customer = spine.facade.login("jane@example.com", "Secret123")
            .flatMap { spine.facade.getConfigFlowable() }
            .flatMap { spine.facade.fetchCustomer() }
            .blockingFirst()
        assertEquals(1001L, customer.customerId)
        assertTrue(user.isLoggedIn())
        assertNotNull(user.getAccessToken())
        assertNotNull(user.getRefreshToken())
        assertEquals(sessionId, spine.prefs.getString(SESSION_ID, null))
    }
}
