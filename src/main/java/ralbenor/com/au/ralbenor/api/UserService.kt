/*
 * Implements IUserService by passing each call on to one of three lazily built API interfaces, so
 * callers get back the Rx type the API returns. Most methods pass a caller-supplied url and their
 * arguments to the auth API on tokenClient. signInWithToken instead uses a second auth API built
 * on plainClient, and registerDevice uses the Evidon API with header values read from string
 * resources. signIn picks its endpoint from a string-resource flag. Every sign-in path copies the
 * same four fields of UserLoginResponse into a UserTokenModel.
 */
package ralbenor.com.au.ralbenor.api

import android.app.Application
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.models.ExchangeTicketBodyV2
import ralbenor.com.au.ralbenor.models.InVenueExchangeTicketBody
import ralbenor.com.au.ralbenor.models.MFAConfirmCodeRequest
import ralbenor.com.au.ralbenor.models.MFAGenerateCodeRequest
import ralbenor.com.au.ralbenor.models.MobileAppTokenRefreshRequest
import ralbenor.com.au.ralbenor.models.MobileAppTokenSignInRequest
import ralbenor.com.au.ralbenor.models.PaymentMethodBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentRedirectBody
import ralbenor.com.au.ralbenor.models.ProcessRefundBody
import ralbenor.com.au.ralbenor.models.ShareTicketModel
import ralbenor.com.au.ralbenor.models.TicketShareResponse
import ralbenor.com.au.ralbenor.models.TicketShareSearchResponse
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.models.UserLoginResponse
import ralbenor.com.au.ralbenor.models.UserTokenModel
import ralbenor.com.au.ralbenor.util.createService

/**
 * Needs okHttpFactory for the tokenClient and plainClient behind the APIs; app is used only to
 * read string resources.
 */
class UserService(
    private val okHttpFactory: OkHttpFactory,
    private val app: Application
) : IUserService {

    /**
     * Each lazy builds its API on the first getter call and reuses that instance afterwards;
     * Kotlin's default synchronized lazy means concurrent first calls still create only one.
     */
    private val authApi = lazy { createAuthApi(factory = okHttpFactory) }
    private val tokenApi = lazy { createTokenApi(factory = okHttpFactory) }
    private val authSecondaryApi = lazy { createSecondaryAuthApi(factory = okHttpFactory) }
    private val evidonApi = lazy { createEvidonApi(factory = okHttpFactory) }

    /**
     * Every auth call except signInWithToken goes through this tokenClient-backed instance.
     */
    private fun createAuthApi(factory: OkHttpFactory): API.Auth = createService(
        factory.tokenClient,
        API.Auth::class.java,
        "https://api.boxoffice.example/m-signin/"
    )

    /**
     * Built on tokenClient with its own base URL; only registerDevice reaches it.
     */
    private fun createEvidonApi(factory: OkHttpFactory): API.EvidonCaaS = createService(
        factory.tokenClient,
        API.EvidonCaaS::class.java,
        "https://i.evidon.com/"
    )

    // Uses the plain client; token refresh goes through this API
    private fun createSecondaryAuthApi(factory: OkHttpFactory): API.Auth =
        createService(
            factory.plainClient,
            API.Auth::class.java,
            "https://api.boxoffice.example/m-signin/"
        )

    /**
     * Reading value triggers the one-time creation on first access.
     */
    private fun getAuthApi(): API.Auth {
        return authApi.value
    }

    private fun getEvidonApi(): API.EvidonCaaS {
        return evidonApi.value
    }

    private fun getSecondaryAuthApi(): API.Auth {
        return authSecondaryApi.value
    }

    /**
     * Same host as the auth APIs, but the base URL is the host root rather than the sign-in path.
     */
    private fun createTokenApi(factory: OkHttpFactory): API.Token = createService(
        factory.tokenClient,
        API.Token::class.java,
        "https://api.boxoffice.example/"
    )

    /**
     * These forwarding methods pass url through unchanged, so the caller chooses the endpoint; the
     * API's Single or Completable is returned with no mapping, scheduling or error handling added.
     */
    override fun getTicketDetails(url: String, ticketId: String): Single<JsonObject> =
        getAuthApi().getTicketDetails(
            url,
            ticketId
        )

    override fun deleteTicket(url: String, ticketId: String): Completable = getAuthApi().deleteTicket(
        url,
        ticketId
    )

    override fun exchangeTicket(url: String, body: ExchangeTicketBodyV2): Single<JsonObject> =
        getAuthApi().exchangeTicket(
            url,
            body
        )

    /**
     * A null request is passed through as is; no check happens here.
     */
    override fun generateMfaCode(url: String, request: MFAGenerateCodeRequest?): Single<JsonObject> =
        getAuthApi().generateMfaCode(
            url,
            request
        )

    override fun getTicketList(url: String): Single<UserDetailsModel> = getAuthApi().getTicketList(url)

    override fun getUserProfile(url: String): Single<TicketShareResponse> = getAuthApi().getUserProfile(url)

    override fun transferTicket(url: String, ticketId: String?, salt: String?): Completable =
        getAuthApi().transferTicket(url, ticketId, salt)

    override fun confirmMfaCode(url: String, request: MFAConfirmCodeRequest?): Single<JsonObject> =
        getAuthApi().confirmMfaCode(url, request)

    /**
     * url may be null here, unlike most other methods.
     */
    override fun exchangeTicketInVenue(url: String?, body: InVenueExchangeTicketBody): Single<JsonObject> =
        getAuthApi().exchangeTicketInVenue(url, body)

    override fun joinTicketGroup(
        url: String,
        ticketId: String?,
        groupId: String?,
        salt: String?
    ): Single<JsonObject> =
        getAuthApi().joinTicketGroup(url, ticketId, groupId, salt)

    override fun setTicketOptIn(url: String, ticketId: String?, optIn: String?): Completable =
        getAuthApi().setTicketOptIn(url, ticketId, optIn)

    override fun sendUsernameReminder(url: String, username: String?): Completable =
        getAuthApi().sendUsernameReminder(url, username)

    override fun getAccountSettings(url: String): Single<JsonObject> = getAuthApi().getAccountSettings(url)

    /**
     * Wraps the sign-in token in a MobileAppTokenRefreshRequest and sends it through the
     * plainClient API, then copies access, refresh, sign-in token and jwt into the model in that
     * order.
     */
    override fun signInWithToken(signinToken: String): Single<UserTokenModel> {
        return getSecondaryAuthApi().signInWithToken(MobileAppTokenRefreshRequest(signinToken))
            .map { loginResponse: UserLoginResponse ->
            UserTokenModel(
                loginResponse.access_token,
                loginResponse.refresh_token,
                loginResponse.signin_token,
                loginResponse.jwt
            )
        }
    }

    override fun signIn(userName: String, password: String): Single<UserTokenModel> {
        // Only the password branch below sends this value, prefixed with "Basic ".
        val oAuthString = app.getString(R.string.oauth)
        // The flag must equal exactly "true"; any other value, such as "True" or an empty string,
        // takes the password branch.
        return if (app.getString(R.string.use_mfa_sign_in) == "true") {
            getAuthApi().mobileSignIn(
                MobileAppTokenSignInRequest(
                    username = userName,
                    password = password
                )
            )
                .map { loginResponse: UserLoginResponse ->
                    UserTokenModel(
                        loginResponse.access_token,
                        loginResponse.refresh_token,
                        loginResponse.signin_token,
                        loginResponse.jwt
                    )
                }
        } else {
            // Password grant: sends the Basic credential, the literal grant type "password" and
            // the raw username and password; the response is mapped the same way as in the other
            // branch.
            getAuthApi().passwordSignIn(
                "Basic $oAuthString",
                "password",
                userName,
                password
            ).map { loginResponse: UserLoginResponse ->
                UserTokenModel(
                    loginResponse.access_token,
                    loginResponse.refresh_token,
                    loginResponse.signin_token,
                    loginResponse.jwt
                )
            }
        }
    }

    /**
     * The org id and user agent are read from resources on every call and passed as headers along
     * with the device id and the raw payload string.
     */
    override fun registerDevice(url: String, deviceId: String?, payload: String?): Completable {
        val xOrgId = app.getString(R.string.evidon_org_id)
        val userAgent = app.getString(R.string.evidon_user_agent)
        return getEvidonApi().registerDevice(
            url = url,
            caasOrgId = xOrgId,
            userAgent = userAgent,
            deviceId = deviceId,
            body = payload
        )
    }

    /**
     * shareTo and shareType are wrapped in a ShareTicketModel; the return type is inferred from
     * the API method.
     */
    override fun shareTicket(url: String, ticketId: String?, shareTo: String?, shareType: String?) =
        getAuthApi().shareTicket(url, ticketId, ShareTicketModel(shareTo, shareType))

    /**
     * The return type is inferred from the API, like shareTicket.
     */
    override fun processRefund(url: String, body: ProcessRefundBody?) =
        getAuthApi().processRefund(url, body)

    override fun updateUserDetails(url: String, userDetailsModel: UserDetailsModel): Completable =
        getAuthApi().updateUserDetails(url, userDetailsModel)

    override fun getPaymentMethods(url: String): Single<TicketShareSearchResponse> = getAuthApi().getPaymentMethods(url = url)

    override fun addPaymentMethod(url: String, body: PaymentMethodBody?): Single<JsonObject> =
        getAuthApi().addPaymentMethod(url, body)

    override fun processPaymentRedirect(url: String?, body: ProcessPaymentRedirectBody?): Single<JsonObject> =
        getAuthApi().processPaymentRedirect(url, body)

    override fun processPayment(url: String?, body: ProcessPaymentBody?): Single<JsonObject> = getAuthApi().processPayment(url, body)

    /**
     * Sends the full UserDetailsModel, the same body type as updateUserDetails.
     */
    override fun createUser(url: String, userDetailsModel: UserDetailsModel): Completable = getAuthApi().createUser(url,userDetailsModel)
}
