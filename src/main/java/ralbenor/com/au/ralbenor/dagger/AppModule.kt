/*
 * Provides Hilt's app-wide singletons. One SharedPreferences file backs the auth, user and ticket
 * stores. The OkHttp factory combines those stores with the config database and language, and the
 * services and config repository are built on that factory. Dagger orders construction from the
 * parameter lists, so each provider runs only after its inputs exist.
 */
package ralbenor.com.au.ralbenor.dagger

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ralbenor.com.au.ralbenor.api.IUserService
import ralbenor.com.au.ralbenor.api.Language
import ralbenor.com.au.ralbenor.api.OkHttpFactory
import ralbenor.com.au.ralbenor.api.ShowsService
import ralbenor.com.au.ralbenor.api.UserService
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.persistence.AuthPersistence
import ralbenor.com.au.ralbenor.persistence.ConfigDatabase
import ralbenor.com.au.ralbenor.persistence.TicketPersistence
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.ui.home.viewmodels.DashboardViewModel

/** The app's shared singletons. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * MODE_PRIVATE limits the file to this app. All three persistence classes share this one file,
     * so their key names must not collide.
     */
    @Provides @Singleton
    fun sharedPreferences(app: Application): SharedPreferences =
        app.getSharedPreferences("ralbenor", Context.MODE_PRIVATE)

    @Provides @Singleton
    fun authPersistence(prefs: SharedPreferences) = AuthPersistence(prefs)

    @Provides @Singleton
    fun userDetailsPersistence(prefs: SharedPreferences) = UserDetailsPersistence(prefs)

    @Provides @Singleton
    fun ticketPersistence(prefs: SharedPreferences) = TicketPersistence(prefs)

    @Provides @Singleton
    fun configDatabase(app: Application) = ConfigDatabase.create(app)

    @Provides @Singleton
    fun language(app: Application) = Language(app)

    @Provides @Singleton
    fun okHttpFactory(
        authPersistence: AuthPersistence,
        userDetailsPersistence: UserDetailsPersistence,
        app: Application,
        configDatabase: ConfigDatabase,
        language: Language
    ) = OkHttpFactory(authPersistence, userDetailsPersistence, app, configDatabase, language)

    @Provides @Singleton
    fun configRepository(app: Application, okHttpFactory: OkHttpFactory, configDatabase: ConfigDatabase) =
        ConfigRepository(app, okHttpFactory, configDatabase)

    @Provides @Singleton
    fun showsService(okHttpFactory: OkHttpFactory) = ShowsService(okHttpFactory)

    /**
     * Bound to the interface, so UserFacade and other consumers ask for IUserService and never see
     * UserService.
     */
    @Provides @Singleton
    fun userService(okHttpFactory: OkHttpFactory, app: Application): IUserService = UserService(okHttpFactory, app)

    @Provides @Singleton
    fun userFacade(
        userService: IUserService,
        userDetailsPersistence: UserDetailsPersistence,
        configRepository: ConfigRepository,
        ticketPersistence: TicketPersistence
    ) = UserFacade(userService, userDetailsPersistence, configRepository, ticketPersistence)

    @Provides
    fun viewModelFactory(configRepository: ConfigRepository, showsService: ShowsService): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Only DashboardViewModel can be built; any other class fails here with
                // IllegalArgumentException.
                require(modelClass == DashboardViewModel::class.java) { "No factory for $modelClass" }
                // The unchecked cast to T holds because require has already matched the class.
                return DashboardViewModel(configRepository, showsService) as T
            }
        }
}
