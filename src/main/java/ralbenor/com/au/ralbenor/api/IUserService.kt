package ralbenor.com.au.ralbenor.api

import nd.b_2
import nd.l_2

import ralbenor.com.au.ralbenor.models.ExchangeTicketBodyV2
import ralbenor.com.au.ralbenor.models.InVenueExchangeTicketBody
import ralbenor.com.au.ralbenor.models.MFAConfirmCodeRequest
import ralbenor.com.au.ralbenor.models.MFAGenerateCodeRequest
import ralbenor.com.au.ralbenor.models.PaymentMethodBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentBody
import ralbenor.com.au.ralbenor.models.ProcessPaymentRedirectBody
import ralbenor.com.au.ralbenor.models.ProcessRefundBody
import ralbenor.com.au.ralbenor.models.UserDetailsModel

/**
 * Every call except the two sign-ins takes the full endpoint URL from the caller, not a path.
 */
interface IUserService {


    fun getAccountSettings(url: String): l_2

    fun getPaymentMethods(url: String): l_2


    fun getTicketDetails(url: String, ticketId: String): l_2

    fun getTicketList(url: String): l_2

    fun getUserProfile(url: String): l_2

    fun updateUserDetails(url: String, userDetailsModel: UserDetailsModel): b_2

    fun createUser(url: String, userDetailsModel: UserDetailsModel): b_2


    fun registerDevice(url: String, deviceId: String?, payload: String?): b_2

    fun signIn(userName: String, password: String): l_2

    fun signInWithToken(signinToken: String): l_2

    fun deleteTicket(url: String, ticketId: String): b_2

    fun sendUsernameReminder(url: String, username: String?): b_2

    fun setTicketOptIn(url: String, ticketId: String?, optIn: String?): b_2

    fun exchangeTicket(url: String, body: ExchangeTicketBodyV2): l_2

    /**
     * Unlike most methods here, exchangeTicketInVenue, processPayment and processPaymentRedirect
     * accept a null url.
     */
    fun exchangeTicketInVenue(url: String?, body: InVenueExchangeTicketBody): l_2



    fun shareTicket(url: String, ticketId: String?, shareTo: String?, shareType: String?): b_2

    fun transferTicket(url: String, ticketId: String?, salt: String?): b_2

    fun generateMfaCode(url: String, request: MFAGenerateCodeRequest?): l_2

    fun confirmMfaCode(url: String, request: MFAConfirmCodeRequest?): l_2

    fun joinTicketGroup(url: String, ticketId: String?, groupId: String?, salt: String?): l_2

    fun processPayment(url: String?, body: ProcessPaymentBody?): l_2

    fun processPaymentRedirect(url: String?, body: ProcessPaymentRedirectBody?): l_2

    fun addPaymentMethod(url: String, body: PaymentMethodBody?): l_2

    fun processRefund(url: String, body: ProcessRefundBody?): l_2
}
