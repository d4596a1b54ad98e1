/*
 * Wraps the user service for sign-in, session refresh, customer data, tickets, payments, sharing
 * and MFA, looking up some endpoint URLs in ConfigRepository by key and taking others from the
 * caller. Login and refresh turn rejected responses into stream errors and store tokens only on
 * success. The two share fetches save fresh results to ticket persistence and fall back to the
 * cached copy when the request fails. Logout clears user and ticket persistence, analytics
 * identity, WebView storage and cookies.
 */
package ralbenor.com.au.ralbenor.facade

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import ralbenor.com.au.ralbenor.api.IUserService
import ralbenor.com.au.ralbenor.models.ExchangeTicketBodyV2
import ralbenor.com.au.ralbenor.models.InVenueExchangeTicketBody
import ralbenor.com.au.ralbenor.models.MFAConfirmCodeRequest
import ralbenor.com.au.ralbenor.models.MFAGenerateCodeRequest
import ralbenor.com.au.ralbenor.models.PaymentMethodBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentRedirectBody
import ralbenor.com.au.ralbenor.models.ProcessRefundBody
import ralbenor.com.au.ralbenor.models.TicketShareResponse
import ralbenor.com.au.ralbenor.models.TicketShareSearchResponse
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.persistence.TicketPersistence
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.firebase.Firebase

class UserFacade(
    private val userService: IUserService,
    private val userDetailsPersistence: UserDetailsPersistence,
    private val configRepository: ConfigRepository,
    private val ticketPersistence: TicketPersistence
) {
    /**
     * The returned Flowable emits the sign-in response only after the token and any cached session
     * id have been persisted.
     */
    fun login(userName: String, password: String) =
        userService.signIn(userName, password).doOnSuccess {
            // Throwing inside doOnSuccess turns the success into an error for the subscriber, so a
            // null token or this exact rejection message fails login and nothing is saved.
            if (it.signinToken == null || it.signinToken == "Customer does not exist, or supplied credentials are invalid.") {
                throw IllegalStateException("failed")
            } else {
                userDetailsPersistence.saveSigninToken(it)

                // A null cached session id leaves whatever session id user persistence already
                // holds untouched.
                val config = configRepository.getCachedSessionId()
                if (config != null) {
                    userDetailsPersistence.saveSessionId(config)
                }
            }
        }
            .toFlowable()
    /**
     * Exchanges the stored refresh token for a JWT; with no stored token an empty string is sent,
     * and a response without a jwt fails the stream instead of being saved.
     */
    fun refreshSession() =
        userService.signInWithToken(userDetailsPersistence.getRefreshToken() ?: "")
            .doOnSuccess {
                if (it.jwt == null) {
                    throw IllegalStateException("failed")
                } else {
                    userDetailsPersistence.saveJwt(it)
                }
            }
            .toFlowable()
    /**
     * Fetches from the "viewCustomer" endpoint, stores the result and logs it at debug level
     * before emitting.
     */
    fun fetchCustomer() = userService.getTicketList(configRepository.getConfigValue("viewCustomer"))
        .doOnSuccess {
            userDetailsPersistence.saveUserDetails(it)
            Log.d(UserFacade::class.java.name, it.toString())
        }.toFlowable()

    fun getUserDetails() = userDetailsPersistence.getUserDetails()

    fun logout() {
        userDetailsPersistence.clearUserDetails()
        userDetailsPersistence.clearSession()
        ticketPersistence.clearTicketCache(null)
        // Passing null clears the saved share search, so fetchSharedTickets has no cached fallback
        // for the next user.
        ticketPersistence.saveShareSearch(null)
        Firebase.setUserId(null)
        Firebase.logEvent("logout")
        WebStorage.getInstance().deleteAllData()
        // removeAllCookies runs asynchronously with an empty callback, so cookies may still exist
        // briefly after logout returns.
        CookieManager.getInstance().removeAllCookies { }
    }

    /**
     * Registration and update both send the whole UserDetailsModel; only the config key differs,
     * "registerCustomer" here and "updateCustomer" below.
     */
    fun registerCustomer(registrationDetails: UserDetailsModel) =
        userService.updateUserDetails(
            configRepository.getConfigValue("registerCustomer"),
            registrationDetails
        )

    fun updateCustomer(userDetails: UserDetailsModel) =
        userService.createUser(configRepository.getConfigValue("updateCustomer"), userDetails)

    /**
     * Sends the account id and one of two fixed encoded consent payloads, chosen by consentGiven,
     * to the endpoint under "evidonCaaSUrl".
     */
    fun registerDevice(consentGiven: Boolean) =
        userService.registerDevice(
            configRepository.getConfigValue("evidonCaaSUrl"),
            userDetailsPersistence.getAccountId(),
            if (consentGiven) "eyJjb25zZW50Z2l2ZW4iOnRydWV9" else "eyJjb25zZW50Z2l2ZW4iOmZhbHNlfQ=="
        )

    /**
     * From here most calls forward a caller-supplied URL unchanged, so the caller chooses the
     * endpoint, unlike the config-keyed calls above.
     */
    fun redeemTicketGroup(url: String, ticketId: String, groupId: String, salt: String) =
        userService.joinTicketGroup(url, ticketId, groupId, salt)

    fun transferTicket(url: String, ticketId: String, salt: String) =
        userService.transferTicket(url, ticketId, salt)

    fun getCountriesAndRegions() =
        userService.getAccountSettings(configRepository.getConfigValue("countriesAndRegions"))
    fun getStoredConfig() = configRepository.loadStoredConfig().toFlowable()

    fun getConfigFlowable() = configRepository.getConfig().toFlowable()

    fun cancelTicket(url: String, ticketId: String) =
        userService.deleteTicket(url, ticketId)
    /**
     * Emits a single true and then completes.
     */
    fun alwaysTrue() = Flowable.just(true)

    fun checkTicket(url: String, ticketId: String) = userService.getTicketDetails(url, ticketId)

    fun exchangeAnyticketOffer(url: String, body: ExchangeTicketBodyV2) =
        userService.exchangeTicket(url, body)

    fun processPayment(url: String, body: ProcessPaymentBody) =
        userService.processPayment(url, body)

    fun processPaymentRedirect(url: String, body: ProcessPaymentRedirectBody) =
        userService.processPaymentRedirect(url, body)

    fun processRefund(url: String, body: ProcessRefundBody) =
        userService.processRefund(url, body)

    fun setTicketOptIn(url: String, ticketId: String, optIn: String) =
        userService.setTicketOptIn(url, ticketId, optIn)

    fun exchangeInVenueTicket(url: String, body: InVenueExchangeTicketBody) =
        userService.exchangeTicketInVenue(url, body)

    fun shareTicket(url: String, ticketId: String, shareTo: String, shareType: String) =
        userService.shareTicket(url, ticketId, shareTo, shareType)

    fun addPaymentMethod(url: String, body: PaymentMethodBody) =
        userService.addPaymentMethod(url, body)

    // Falls back to the cached response when the request fails
    fun fetchShareResponse(url: String): Single<TicketShareResponse> {
        // Each successful response replaces the cached share response before the subscriber sees
        // it.
        val fetch = userService.getUserProfile(url)
            .doOnSuccess {
                ticketPersistence.saveShareResponse(it)
            }
        // The cache is read when this method is called, not on subscription, so a value saved in
        // between is not used as the fallback.
        val cached = ticketPersistence.getShareResponse()
        return if (cached != null) {
            // onErrorReturn covers any upstream error, including one thrown while saving in
            // doOnSuccess.
            fetch.onErrorReturn { cached }
        } else {
            // Without a cached copy the request error reaches the subscriber unchanged.
            fetch
        }
    }

    // Falls back to the cached search result when the request fails
    fun fetchSharedTickets(url: String): Single<TicketShareSearchResponse> {
        // Same pattern as fetchShareResponse: fresh results replace the cached search, which
        // logout clears by saving null.
        val fetch = userService.getPaymentMethods(url)
            .doOnSuccess { ticketPersistence.saveShareSearch(it) }
        val cached = ticketPersistence.getShareSearch()
        return if (cached != null) {
            fetch.onErrorReturn { cached }
        } else {
            fetch
        }
    }

    fun forgotUsername(url: String, username: String) =
        userService.sendUsernameReminder(url, username)

    fun isLoggedIn() = userDetailsPersistence.isLoggedIn()

    fun generateMfaCode(request: MFAGenerateCodeRequest, url: String) =
        userService.generateMfaCode(url, request)

    fun confirmMfaCode(request: MFAConfirmCodeRequest, url: String) =
        userService.confirmMfaCode(url, request)
}
