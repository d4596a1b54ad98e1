/*
 * Declares the app's Retrofit interfaces. The outer API covers shows and baskets, Token gets and
 * refreshes tokens, Auth covers ticket, account, payment and sign-in calls, and EvidonCaaS
 * registers the device. Retrofit builds a working implementation from each interface. A Single
 * emits the one parsed body, while a Completable only signals success or error and ignores any
 * body. Calls that return JsonObject leave the reply untyped for the caller to read.
 */
package ralbenor.com.au.ralbenor.api

import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import ralbenor.com.au.ralbenor.models.AuthModel
import ralbenor.com.au.ralbenor.models.Basket
import ralbenor.com.au.ralbenor.models.CreateBasketRequest
import ralbenor.com.au.ralbenor.models.ExchangeTicketBodyV2
import ralbenor.com.au.ralbenor.models.InVenueExchangeTicketBody
import ralbenor.com.au.ralbenor.models.MFAConfirmCodeRequest
import ralbenor.com.au.ralbenor.models.MFAGenerateCodeRequest
import ralbenor.com.au.ralbenor.models.MobileAppTokenRefreshRequest
import ralbenor.com.au.ralbenor.models.MobileAppTokenRequest
import ralbenor.com.au.ralbenor.models.MobileAppTokenSignInRequest
import ralbenor.com.au.ralbenor.models.PaymentMethodBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentRedirectBody
import ralbenor.com.au.ralbenor.models.ProcessRefundBody
import ralbenor.com.au.ralbenor.models.PurchaseBasketRequest
import ralbenor.com.au.ralbenor.models.ShareTicketModel
import ralbenor.com.au.ralbenor.models.ShowDetails
import ralbenor.com.au.ralbenor.models.TicketShareResponse
import ralbenor.com.au.ralbenor.models.TicketShareSearchResponse
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.models.UserLoginResponse
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItem
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit endpoints. Calls that take a url get the full address (mostly from the config); the
 * token and sign-in calls are paths under their client's base address. Every token path ends in
 * "token", which AuthInterceptor and RalbenorAuthenticator leave alone.
 */
interface API {
    @GET
    fun getShows(@Url url: String): Single<List<DashboardListItem>>

    @GET
    fun searchByUrl(@Url url: String): Single<List<DashboardListItem>>

    @GET
    fun getShowDetails(@Url url: String): Single<ShowDetails>

    /**
     * The reply stays a raw JsonObject, so the caller picks out whatever identifies the new
     * basket.
     */
    @POST
    fun createBasket(@Url url: String, @Body basketRequest: CreateBasketRequest): Single<JsonObject>

    @GET
    fun getFastCheckSalesOffer(@Url url: String): Single<JsonObject>

    @GET
    fun getBasket(@Url url: String): Single<Basket>

    @POST
    fun purchaseBasket(@Url url: String, @Body basketRequest: PurchaseBasketRequest): Single<JsonObject>

    /**
     * Completes on any successful status without reading a body.
     */
    @DELETE
    fun deleteBasket(@Url url: String): Completable

    /**
     * These paths are relative, so they resolve against the base address of the Retrofit instance
     * that creates this interface.
     */
    interface Token {
        @POST("mobile/refresh/token")
        fun refreshMobileAppToken(@Body request: MobileAppTokenRefreshRequest): Single<UserLoginResponse>

        @FormUrlEncoded
        @POST("oauth/token")
        fun refreshToken(
            @Header("Authorization") authorization: String,
            @Field("grant_type") grantType: String,
            @Field("app_token") authTokenA: String,
            @Field("refresh_token") refreshToken: String
        ): Single<UserLoginResponse>

        @POST("mobile/app/token")
        fun getMobileAppToken(@Body request: MobileAppTokenRequest): Single<AuthModel>

        /**
         * Shares the oauth/token path with refreshToken and passwordSignIn. Only the header and
         * the form fields tell them apart, and this one sends no user credentials.
         */
        @FormUrlEncoded
        @POST("oauth/token")
        fun getAuthToken(
            @Header("Authorization") authorization: String,
            @Field("grant_type") grantType: String
        ): Single<AuthModel>
    }

    interface Auth {
        /**
         * Retrofit appends ticketId as ?ticketId=... to the given url.
         */
        @GET
        fun getTicketDetails(@Url url: String, @Query("ticketId") ticketId: String): Single<JsonObject>

        @DELETE
        fun deleteTicket(@Url url: String, @Query("ticketId") ticketId: String): Completable

        @POST
        fun exchangeTicket(@Url url: String, @Body body: ExchangeTicketBodyV2): Single<JsonObject>

        @POST
        fun generateMfaCode(@Url url: String, @Body request: MFAGenerateCodeRequest?): Single<JsonObject>

        @GET
        fun getTicketList(@Url url: String): Single<UserDetailsModel>

        @GET
        fun getUserProfile(@Url url: String): Single<TicketShareResponse>

        /**
         * ticketId travels in the query and salt in the form body; Retrofit drops a null value of
         * either rather than sending it empty.
         */
        @FormUrlEncoded
        @POST
        fun transferTicket(@Url url: String, @Query("ticketId") ticketId: String?, @Field("salt") salt: String?): Completable

        @POST
        fun confirmMfaCode(@Url url: String, @Body request: MFAConfirmCodeRequest?): Single<JsonObject>

        @POST
        fun exchangeTicketInVenue(@Url url: String?, @Body body: InVenueExchangeTicketBody): Single<JsonObject>

        @FormUrlEncoded
        @POST
        fun joinTicketGroup(
            @Url url: String,
            @Query("ticketId") ticketId: String?,
            @Field("groupId") groupId: String?,
            @Field("salt") salt: String?
        ): Single<JsonObject>

        @FormUrlEncoded
        @POST
        fun setTicketOptIn(@Url url: String, @Query("ticketId") ticketId: String?, @Field("optIn") optIn: String?): Completable

        @FormUrlEncoded
        @POST
        fun sendUsernameReminder(@Url url: String, @Field("username") username: String?): Completable

        @GET
        fun getAccountSettings(@Url url: String): Single<JsonObject>

        /**
         * Reuses the refresh request type; here its token field carries the sign-in token.
         */
        @POST("mobile/signin/token")
        fun signInWithToken(@Body request: MobileAppTokenRefreshRequest): Single<UserLoginResponse>

        @POST("mobile/signin")
        fun mobileSignIn(@Body request: MobileAppTokenSignInRequest): Single<UserLoginResponse>

        /**
         * Username and password go in the form body, not the url.
         */
        @FormUrlEncoded
        @POST("oauth/token")
        fun passwordSignIn(
            @Header("Authorization") authorization: String,
            @Field("grant_type") grantType: String,
            @Field("username") username: String,
            @Field("password") password: String
        ): Single<UserLoginResponse>

        /**
         * The ticket is named in the query, and the recipient and share type in the JSON body.
         */
        @POST
        fun shareTicket(@Url url: String, @Query("ticketId") ticketId: String?, @Body body: ShareTicketModel): Completable

        @POST
        fun processRefund(@Url url: String, @Body body: ProcessRefundBody?): Single<JsonObject>

        /**
         * Sends the same UserDetailsModel type that getTicketList parses; createUser below does
         * too.
         */
        @POST
        fun updateUserDetails(@Url url: String, @Body userDetailsModel: UserDetailsModel): Completable

        @GET
        fun getPaymentMethods(@Url url: String): Single<TicketShareSearchResponse>

        @POST
        fun addPaymentMethod(@Url url: String, @Body body: PaymentMethodBody?): Single<JsonObject>

        @POST
        fun processPaymentRedirect(@Url url: String?, @Body body: ProcessPaymentRedirectBody?): Single<JsonObject>

        @POST
        fun processPayment(@Url url: String?, @Body body: ProcessPaymentBody?): Single<JsonObject>

        @POST
        fun createUser(@Url url: String, @Body userDetailsModel: UserDetailsModel): Completable
    }

    interface EvidonCaaS {
        /**
         * Retrofit leaves out a header whose value is null, so a null deviceId sends no deviceId
         * header.
         */
        @POST
        fun registerDevice(
            @Url url: String,
            @Header("caasOrgId") caasOrgId: String,
            @Header("userAgent") userAgent: String,
            @Header("deviceId") deviceId: String?,
            @Body body: String?
        ): Completable
    }
}
