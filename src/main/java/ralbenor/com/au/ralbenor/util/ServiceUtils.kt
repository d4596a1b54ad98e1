package ralbenor.com.au.ralbenor.util

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A Retrofit service over the given client: Gson for bodies, RxJava 3 types for results. Calls run
 * on the subscribing thread, as the interceptors' nested token calls (blockingGet) expect.
 */
fun <T> createService(client: OkHttpClient, service: Class<T>, baseUrl: String): T =
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
        .build()
        .create(service)
