package ralbenor.com.au.ralbenor.api

import okhttp3.Interceptor
import okhttp3.Response
import ralbenor.com.au.ralbenor.models.AuthModel
import ralbenor.com.au.ralbenor.models.UserLoginResponse
import ralbenor.com.au.ralbenor.persistence.ConfigDatabase
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence

/**
 * Sends each request with `Authorization: Bearer <token>`: the user's access token once signed
 * in, else the app token, which requestAuthToken fetches (and stores) when none is stored yet.
 * A 401 is left to RalbenorAuthenticator, which calls the refresh.
 */
class AuthInterceptor(
    private val requestAuthToken: () -> AuthModel,
    refreshToken: () -> UserLoginResponse,
    configDatabase: ConfigDatabase,
    private val userDetailsPersistence: UserDetailsPersistence
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The token endpoints carry their own credentials; passing them untouched keeps a token
        // request from asking for a token again.
        if (request.url.pathSegments.last() == "token") return chain.proceed(request)
        val token = userDetailsPersistence.getAccessToken()
            ?: userDetailsPersistence.getAuthTokenA()
            ?: requestAuthToken().accessToken
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
