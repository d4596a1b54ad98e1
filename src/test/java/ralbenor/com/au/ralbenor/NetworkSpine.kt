/*
 * Builds the network stack for tests in the order its parts need. Shared preferences and the
 * config database come first, then the OkHttp factory over them, then the config repository and
 * the user facade over the factory. Tests drive the facade and inspect userDetails, prefs and the
 * factory's clients directly.
 */
package ralbenor.com.au.ralbenor

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import ralbenor.com.au.ralbenor.api.Language
import ralbenor.com.au.ralbenor.api.OkHttpFactory
import ralbenor.com.au.ralbenor.api.UserService
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.persistence.AuthPersistence
import ralbenor.com.au.ralbenor.persistence.ConfigDatabase
import ralbenor.com.au.ralbenor.persistence.TicketPersistence
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import stubs.backend.Backend

/** The network layer joined as the app joins it, over the test's application. */
class NetworkSpine {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = app.getSharedPreferences("spine", Context.MODE_PRIVATE)!!
    val userDetails = UserDetailsPersistence(prefs)
    private val db = ConfigDatabase.create(app)
    /**
     * The factory gets the same userDetails instance the facade writes to, and it shares db with
     * the config repository.
     */
    val factory = OkHttpFactory(AuthPersistence(prefs), userDetails, app, db, Language(app))
    val config = ConfigRepository(app, factory, db)
    val facade = UserFacade(UserService(factory, app), userDetails, config, TicketPersistence(prefs))
}

/** The paths the stand-in was asked for since the last call. */
fun Backend.paths(): List<String?> =
    generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { it.path }.toList()
