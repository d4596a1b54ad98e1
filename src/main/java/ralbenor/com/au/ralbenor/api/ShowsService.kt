/*
 * Exposes show, search and basket calls by wrapping two instances of the same API interface at one
 * base URL. One instance sits over the token client, which adds credentials and retries on 401,
 * and the other over the plain client, which does neither. Each method writes its url to
 * Crashlytics as a breadcrumb when called, then returns the API's Single or Completable as is.
 * Purchase and delete come in both a token and a plain variant, while basket creation, basket
 * reads and fast-check offers use only the plain client.
 */
package ralbenor.com.au.ralbenor.api

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

import ralbenor.com.au.ralbenor.models.Basket
import ralbenor.com.au.ralbenor.models.CreateBasketRequest
import ralbenor.com.au.ralbenor.models.PurchaseBasketRequest
import ralbenor.com.au.ralbenor.models.ShowDetails
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItem
import ralbenor.com.au.ralbenor.util.createService

class ShowsService 
constructor(okHttpFactory: OkHttpFactory) {
    // Reading both properties builds the plain client if it does not exist yet; the two APIs share
    // the factory's clients and disk cache.
    private val tokenClient = okHttpFactory.tokenClient
    private val plainClient = okHttpFactory.plainClient
    private val tokenApi =
        createService(tokenClient, API::class.java, "https://gateway.example/")
    private val plainApi =
        createService(plainClient, API::class.java, "https://gateway.example/")

    fun getShows(url: String): Single<List<DashboardListItem>> {
        FirebaseCrashlytics.getInstance().log("getShows $url")
        return tokenApi.getShows(url)

    }

    fun searchByUrl(url: String): Single<List<DashboardListItem>> {
        FirebaseCrashlytics.getInstance().log("searchByUrl $url")
        return tokenApi.searchByUrl(url)

    }

    fun getShowDetails(url: String): Single<ShowDetails> {
        FirebaseCrashlytics.getInstance().log("getShowDetails $url")
        return tokenApi.getShowDetails(url)

    }

    fun createBasket(url: String, basketRequest: CreateBasketRequest): Single<JsonObject> {
        FirebaseCrashlytics.getInstance().log("createBasket $url")
        return plainApi.createBasket(url, basketRequest)

    }

    fun getFastCheckSalesOffer(url: String): Single<JsonObject> {
        FirebaseCrashlytics.getInstance().log("getFastCheckSalesOffer $url")
        return plainApi.getFastCheckSalesOffer(url)

    }

    fun getBasket(url: String): Single<Basket> {
        FirebaseCrashlytics.getInstance().log("getBasket $url")
        return plainApi.getBasket(url)

    }

    fun purchaseBasket(url: String, basketRequest: PurchaseBasketRequest): Single<JsonObject> {
        // Both purchase variants log the same "purchase" text, and both delete variants log the
        // same text too, so the breadcrumb alone does not show which client was used.
        FirebaseCrashlytics.getInstance().log("purchase $url")
        return tokenApi.purchaseBasket(url, basketRequest)

    }

    fun purchaseBasketUnauthenticated(url: String, basketRequest: PurchaseBasketRequest): Single<JsonObject> {
        FirebaseCrashlytics.getInstance().log("purchase $url")
        return plainApi.purchaseBasket(url, basketRequest)

    }

    fun deleteBasket(url: String): Completable {
        FirebaseCrashlytics.getInstance().log("deleteBasket $url")
        return tokenApi.deleteBasket(url)

    }

    fun deleteBasketUnauthenticated(url: String): Completable {
        FirebaseCrashlytics.getInstance().log("deleteBasket $url")
        return plainApi.deleteBasket(url)

    }

}
