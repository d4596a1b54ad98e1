/*
 * Builds the header step shared by both interceptors. Each request is rebuilt with Accept-Language
 * and X-Client-Id set.
 */
package ralbenor.com.au.ralbenor.api

import android.app.Application
import okhttp3.Interceptor
import okhttp3.Response
import ralbenor.com.au.ralbenor.persistence.AuthPersistence
import ralbenor.com.au.ralbenor.persistence.ConfigDatabase
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence

/**
 * Adds the app's language and the client id to each request of the token client.
 */
class HeaderInterceptor(
    authPersistence: AuthPersistence,
    userDetailsPersistence: UserDetailsPersistence,
    app: Application,
    configDatabase: ConfigDatabase,
    private val language: Language,
    private val uuid: String
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(withAppHeaders(chain, language, uuid))
}

/**
 * header() replaces any existing value of that name; when no app language is stored, the device
 * language is used. The original request is left as it was, and the copy goes on.
 */
internal fun withAppHeaders(chain: Interceptor.Chain, language: Language, uuid: String) =
    chain.request().newBuilder()
        .header("Accept-Language", language.getLanguage() ?: language.getDeviceLanguage())
        .header("X-Client-Id", uuid)
        .build()
