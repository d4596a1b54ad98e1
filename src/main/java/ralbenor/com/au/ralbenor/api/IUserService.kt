/*
 * Declares the user-facing calls as a contract returning RxJava types: Single where the call
 * yields a body, either a raw Gson JsonObject or a model, and Completable where it only signals
 * success or failure. Nearly every call takes its target url from the caller, so endpoints are not
 * fixed by this contract; signIn and signInWithToken are the only calls without one.
 */
package ralbenor.com.au.ralbenor.api

import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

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
import ralbenor.com.au.ralbenor.models.UserTokenModel

interface IUserService {


    fun getAccountSettings(url: String): Single<JsonObject>

    fun getPaymentMethods(url: String): Single<TicketShareSearchResponse>


    fun getTicketDetails(url: String, ticketId: String): Single<JsonObject>

    fun getTicketList(url: String): Single<UserDetailsModel>

    fun getUserProfile(url: String): Single<TicketShareResponse>

    fun updateUserDetails(url: String, userDetailsModel: UserDetailsModel): Completable

    fun createUser(url: String, userDetailsModel: UserDetailsModel): Completable


    /**
     * deviceId and payload are nullable, so a caller may register with either value missing.
     */
    fun registerDevice(url: String, deviceId: String?, payload: String?): Completable

    /**
     * Takes credentials instead of a url, so the implementation picks the endpoint; the result
     * carries the user's tokens as a UserTokenModel.
     */
    fun signIn(userName: String, password: String): Single<UserTokenModel>

    fun signInWithToken(signinToken: String): Single<UserTokenModel>

    fun deleteTicket(url: String, ticketId: String): Completable

    fun sendUsernameReminder(url: String, username: String?): Completable

    fun setTicketOptIn(url: String, ticketId: String?, optIn: String?): Completable

    fun exchangeTicket(url: String, body: ExchangeTicketBodyV2): Single<JsonObject>

    /**
     * Unlike exchangeTicket, the url here is nullable and the body is a separate in-venue type.
     */
    fun exchangeTicketInVenue(url: String?, body: InVenueExchangeTicketBody): Single<JsonObject>



    fun shareTicket(url: String, ticketId: String?, shareTo: String?, shareType: String?): Completable

    fun transferTicket(url: String, ticketId: String?, salt: String?): Completable

    fun generateMfaCode(url: String, request: MFAGenerateCodeRequest?): Single<JsonObject>

    fun confirmMfaCode(url: String, request: MFAConfirmCodeRequest?): Single<JsonObject>

    fun joinTicketGroup(url: String, ticketId: String?, groupId: String?, salt: String?): Single<JsonObject>

    /**
     * processPayment and processPaymentRedirect accept a null url and a null body at the type
     * level, so the implementation decides what happens in that case.
     */
    fun processPayment(url: String?, body: ProcessPaymentBody?): Single<JsonObject>

    fun processPaymentRedirect(url: String?, body: ProcessPaymentRedirectBody?): Single<JsonObject>

    fun addPaymentMethod(url: String, body: PaymentMethodBody?): Single<JsonObject>

    fun processRefund(url: String, body: ProcessRefundBody?): Single<JsonObject>
}
