/*
 * Builds two OkHttp clients that share one disk cache: a token client that attaches, refreshes and
 * retries credentials, and a plain client that has only header, cache and error interceptors.
 * Token requests go through tokenApi, and doOnSuccess saves their results into the persistence
 * stores; the interceptor and the authenticator run these requests synchronously through lambdas
 * that call blockingGet. The string resource newTokenEndpoint chooses between the mobile-app token
 * endpoints and the Basic-auth grant endpoints, for both requesting and refreshing. Each client is
 * built at most once per factory and then reused.
 */
package ralbenor.com.au.ralbenor.api

import android.app.Application

import java.util.UUID
import java.util.concurrent.TimeUnit

import io.reactivex.rxjava3.core.Single

import okhttp3.Cache
import okhttp3.OkHttpClient

import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.models.AuthModel
import ralbenor.com.au.ralbenor.models.MobileAppTokenRefreshRequest
import ralbenor.com.au.ralbenor.models.MobileAppTokenRequest
import ralbenor.com.au.ralbenor.models.UserLoginResponse
import ralbenor.com.au.ralbenor.models.UserTokenModel
import ralbenor.com.au.ralbenor.persistence.AuthPersistence
import ralbenor.com.au.ralbenor.persistence.ConfigDatabase
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.util.createService

open class OkHttpFactory constructor(private val authPersistence: AuthPersistence,
                                     private val userDetailsPersistence: UserDetailsPersistence,
                                     private val app: Application,
                                     private val configDatabase: ConfigDatabase,
                                     private val language: Language) {
    // One disk cache for both clients, since two caches on one directory corrupt each other's
    // journal. 10 * 1024 * 1024 = 10,485,760 bytes.
    private val cache = Cache(app.cacheDir, (10 * 1024 * 1024).toLong())
    /**
     * Lazy, so the client is built only once; tokenApi reads it while the factory is being
     * constructed, so the token client exists as soon as the factory does.
     */
    private val tokenClientLazy = lazy { createTokenClient() }
    private val plainClientLazy = lazy { createPlainClient() }
    /**
     * Token calls travel over the token client itself, so they also pass through its interceptors
     * and authenticator.
     */
    private val tokenApi = createService(tokenClientLazy.value, API.Token::class.java, "https://gateway.example/m-signin/")
    /**
     * Reads the refresh token, using an empty string when none is stored, and then clears the
     * access and signin tokens. This clearing happens when the method is called, not when the
     * returned Single is subscribed. On success, all four returned tokens replace the stored ones.
     */
    private fun refreshToken(): Single<UserLoginResponse> {
        val authTokenB = app.getString(R.string.authTokenB)
        val refreshToken = userDetailsPersistence.getRefreshToken() ?: ""
        userDetailsPersistence.clearAccessToken()
        userDetailsPersistence.clearSigninToken()
        return if (app.getString(R.string.newTokenEndpoint) == "true") {
            tokenApi.refreshMobileAppToken(MobileAppTokenRefreshRequest(refreshToken))
                .doOnSuccess { res: UserLoginResponse ->
                    userDetailsPersistence.saveUserToken(
                        UserTokenModel(
                            res.access_token,
                            res.refresh_token,
                            res.signin_token,
                            res.jwt
                        )
                    )
                }

        } else {
            // The Basic-auth branch needs a stored authTokenA; when there is none, !! throws a
            // NullPointerException while this method runs.
            val authTokenA = userDetailsPersistence.getAuthTokenA()
            tokenApi.refreshToken("Basic $authTokenB",
                "refresh_token",
                authTokenA!!,
                refreshToken)
                .doOnSuccess { res: UserLoginResponse ->
                    userDetailsPersistence.saveUserToken(
                        UserTokenModel(
                            res.access_token,
                            res.refresh_token,
                            res.signin_token,
                            res.jwt
                        )
                    )
                }
        }
    }

    /**
     * Every read returns the same instance, which is built on first access.
     */
    val tokenClient: OkHttpClient
        get() = tokenClientLazy.value

    val plainClient: OkHttpClient
        get() = plainClientLazy.value

    private fun createTokenClient(): OkHttpClient {
        val httpClientBuilder = OkHttpClient.Builder()


        httpClientBuilder.cache(cache)
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(30, TimeUnit.SECONDS)
        // Each lambda blocks the OkHttp thread that runs the request until the token call
        // finishes, so a slow token endpoint adds its time to the request being intercepted.
        httpClientBuilder.addInterceptor(AuthInterceptor(
            { requestAuthToken().blockingGet() },
            { refreshToken().blockingGet() },
            configDatabase,
            userDetailsPersistence))
        // A 401 refreshes the token through the refresh call and retries the request with it.
        httpClientBuilder.authenticator(RalbenorAuthenticator(authPersistence) { refreshToken().blockingGet() })
        // The UUID is generated once per client, so every request from this client receives the
        // same value.
        httpClientBuilder.addInterceptor(
            HeaderInterceptor(
                authPersistence,
                userDetailsPersistence,
                app,
                configDatabase,
                language,
                UUID.randomUUID().toString()))
        // Application interceptors run in the order added on the way out and in reverse order on
        // the way back. Auth and headers are therefore applied before NetworkInterceptor sets
        // Cache-Control.
        httpClientBuilder.addInterceptor(NetworkInterceptor(app))
        httpClientBuilder.addInterceptor(ErrorWith200Interceptor())
        return httpClientBuilder.build()
    }

    /**
     * Has no auth interceptor or authenticator, so a 401 on this client goes back to the caller
     * unchanged; headers come from FastCheckHeaderInterceptor, which is not given configDatabase.
     */
    private fun createPlainClient(): OkHttpClient {
        val httpClientBuilder = OkHttpClient.Builder()

        httpClientBuilder.cache(cache)
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.addInterceptor(FastCheckHeaderInterceptor(
            authPersistence,
            userDetailsPersistence,
            app,
            language,
            UUID.randomUUID().toString()))
        httpClientBuilder.addInterceptor(NetworkInterceptor(app))
        httpClientBuilder.addInterceptor(ErrorWith200Interceptor())
        return httpClientBuilder.build()
    }

    /**
     * Fetches an app-level token without user credentials, either through a mobile-app token
     * request or a client_credentials grant, and saves the AuthModel; a null result makes !! throw
     * inside doOnSuccess, which fails the Single.
     */
    private fun requestAuthToken(): Single<AuthModel> {

        return if (app.getString(R.string.newTokenEndpoint) == "true") {
            tokenApi.getMobileAppToken(MobileAppTokenRequest(true))
                .doOnSuccess { res: AuthModel? -> authPersistence.saveAuthModel(res!!) }

        } else {
            val authTokenB = app.getString(R.string.authTokenB)
            tokenApi.getAuthToken("Basic $authTokenB",
                "client_credentials")
                .doOnSuccess { res: AuthModel? -> authPersistence.saveAuthModel(res!!) }
        }

    }

}
