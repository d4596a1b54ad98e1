/*
 * Answers 401 responses by refreshing the token synchronously and retrying the request with a
 * Bearer access token. It gives up instead when the request path ends in "token".
 */
package ralbenor.com.au.ralbenor.api

import android.util.Log

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import ralbenor.com.au.ralbenor.persistence.AuthPersistence

class RalbenorAuthenticator constructor(private val authPersistence: AuthPersistence, private val refreshToken: () -> Unit) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val urlSplit = response.request.url.pathSegments
        // Returning null makes OkHttp pass the 401 back to the caller; for example, a path ending
        // "/m-signin/token" takes this branch.
        return if (urlSplit[urlSplit.size - 1] == "token") { //unable to refresh
            Log.e(RalbenorAuthenticator::class.java.name, "Couldn't refresh Auth Token!")
            null
        } else {

            // The refresh runs to completion before the retry's header is built from
            // authPersistence.
            refreshToken.invoke()
            response.request.newBuilder().header("Authorization", "Bearer " + authPersistence.getAccessToken()).build()

        }
    }

}
