package ralbenor.com.au.ralbenor.api

import com.google.firebase.crashlytics.FirebaseCrashlytics

import nd.b_2
import nd.l_2

import ralbenor.com.au.ralbenor.models.CreateBasketRequest
import ralbenor.com.au.ralbenor.models.PurchaseBasketRequest
import ralbenor.com.au.ralbenor.util.buildService

/**
 * Show browsing, authenticated purchase and basket deletion use the token client. Basket creation,
 * basket fetch, fast-check offers and the Unauthenticated variants use the plain client.
 */
class ShowsService 
constructor(okHttpFactory: OkHttpFactory) {
    private val tokenClient = okHttpFactory.tokenClient
    // Reading plainClient here forces that client to be built when this service is constructed.
    private val plainClient = okHttpFactory.plainClient
    private val tokenApi =
        buildService(tokenClient, API::class.java, "https://gateway.example/") as API
    private val plainApi =
        buildService(plainClient, API::class.java, "https://gateway.example/") as API

    fun getShows(url: String): l_2 {
        FirebaseCrashlytics.getInstance().d("getShows $url")
        return tokenApi.getShows(url)

    }

    fun searchByUrl(url: String): l_2 {
        FirebaseCrashlytics.getInstance().d("searchByUrl $url")
        return tokenApi.searchByUrl(url)

    }

    fun getShowDetails(url: String): l_2 {
        FirebaseCrashlytics.getInstance().d("getShowDetails $url")
        return tokenApi.getShowDetails(url)

    }

    fun createBasket(url: String, basketRequest: CreateBasketRequest): l_2 {
        FirebaseCrashlytics.getInstance().d("createBasket $url")
        return plainApi.createBasket(url, basketRequest)

    }

    fun getFastCheckSalesOffer(url: String): l_2 {
        FirebaseCrashlytics.getInstance().d("getFastCheckSalesOffer $url")
        return plainApi.getFastCheckSalesOffer(url)

    }

    fun getBasket(url: String): l_2 {
        FirebaseCrashlytics.getInstance().d("getBasket $url")
        return plainApi.getBasket(url)

    }

    fun purchaseBasket(url: String, basketRequest: PurchaseBasketRequest): l_2 {
        // Both purchase variants log the same message, and so do both delete variants, so the log
        // does not show which client was used.
        FirebaseCrashlytics.getInstance().d("purchase $url")
        return tokenApi.purchaseBasket(url, basketRequest)

    }

    fun purchaseBasketUnauthenticated(url: String, basketRequest: PurchaseBasketRequest): l_2 {
        FirebaseCrashlytics.getInstance().d("purchase $url")
        return plainApi.purchaseBasket(url, basketRequest)

    }

    fun deleteBasket(url: String): b_2 {
        FirebaseCrashlytics.getInstance().d("deleteBasket $url")
        return tokenApi.deleteBasket(url)

    }

    fun deleteBasketUnauthenticated(url: String): b_2 {
        FirebaseCrashlytics.getInstance().d("deleteBasket $url")
        return plainApi.deleteBasket(url)

    }

}
