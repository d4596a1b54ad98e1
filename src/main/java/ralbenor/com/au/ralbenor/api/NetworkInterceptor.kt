/*
 * Rewrites each outgoing request's Cache-Control header according to connectivity: when online it
 * accepts cached responses up to 60 seconds old, and when offline it asks for the cache only and
 * accepts entries up to a week stale.
 */
package ralbenor.com.au.ralbenor.api

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import okhttp3.Interceptor
import okhttp3.Response

class NetworkInterceptor(private val app: Application) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val request = if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) //we are connected to a network
            chain.request().newBuilder()
                .header("Cache-Control", "public, max-age=" + 60)
                .build()
        else
            chain.request().newBuilder()
                .header("Cache-Control",
                    "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7).build()

        // 60 * 60 * 24 * 7 = 604,800 seconds; with only-if-cached, OkHttp answers 504 rather than
        // using the network when no cached entry fits.
        return chain.proceed(request)
    }

}
