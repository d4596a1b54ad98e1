/*
 * Drives an in-venue ticket exchange screen: a deeplink is parsed into parameters, the reserved
 * exchange offer is fetched, payment methods are loaded, and the offer is turned into formatted
 * display data and then paid for or completed free. loadExchangeTicket needs setDeeplinkUrl to
 * have run first, and the payment paths need the stored exchange response that its success path
 * saves. UI state lives in several private MutableStateFlows, each exposed read-only, and nearly
 * every step reports through them. Payment runs through the Adyen drop-in, Google Pay (optionally
 * with Braintree tokenization) or a free purchase, and all of them end in submitPurchase.
 */
package ralbenor.com.au.ralbenor.ui.invenue.viewmodel

import F4.g_2

import Ld.v_2

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import androidx.activity.result.IntentSenderRequest

import com.adyen.checkout.components.core.PaymentMethodsApiResponse
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import l8.y0_2

import org.json.JSONException
import org.json.JSONObject

import qd.b_2

import ralbenor.com.au.ralbenor.api.ShowsService
import ralbenor.com.au.ralbenor.core.viewmodels.AbstractViewModel
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.models.InVenueExchangeTicketBody
import ralbenor.com.au.ralbenor.models.InVenueExchangeTicketResponse
import ralbenor.com.au.ralbenor.models.PaymentMethodBody
import ralbenor.com.au.ralbenor.models.PaymentMethodResponse
import ralbenor.com.au.ralbenor.models.PurchaseBasketRequest
import ralbenor.com.au.ralbenor.models.PurchaseBasketResponse
import ralbenor.com.au.ralbenor.payment.GPayUtil
import ralbenor.com.au.ralbenor.payment.getGooglePayConfiguration
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.Analytics
import ralbenor.com.au.ralbenor.ui.BrainTreeConfig
import ralbenor.com.au.ralbenor.ui.invenue.item.ticketbreakdown.InVenueTicketBreakDownData
import ralbenor.com.au.ralbenor.ui.invenue.model.InVenueDeeplinkParams
import ralbenor.com.au.ralbenor.ui.invenue.model.InVenueDetailsDisplayData
import ralbenor.com.au.ralbenor.ui.invenue.model.toInVenueDeeplinkParams
import ralbenor.com.au.ralbenor.ui.invenue.model.state.InVenueDetailsUIState
import ralbenor.com.au.ralbenor.ui.invenue.model.state.InVenueLoadingUiState
import ralbenor.com.au.ralbenor.ui.invenue.model.state.InVenueMapUIState
import ralbenor.com.au.ralbenor.ui.invenue.model.state.TicketUpgradeUIState
import ralbenor.com.au.ralbenor.ui.invenue.navigation.InVenueNavGraph
import ralbenor.com.au.ralbenor.ui.ticketexchange.CookieManagerHelper
import ralbenor.com.au.ralbenor.ui.ticketexchange.TicketExchangeActivity

/**
 * The constructor dependencies are shared by every flow below: showsService submits purchases,
 * userFacade fetches offers, payment methods and the user, configRepository supplies URLs, config
 * text and payment settings, and the persistence and preferences supply customer data.
 */
class InVenueDetailsViewModel(
    private val showsService: ShowsService,
    private val configRepository: ConfigRepository,
    private val userFacade: UserFacade,
    private val userDetailsPersistence: UserDetailsPersistence,
    private val sharedPreferences: SharedPreferences
) : AbstractViewModel() {
    /**
     * The details, map, display, loading and upgrade states are separate flows so each part of the
     * screen can be updated on its own through copy-based update calls.
     */
    private val detailsState = MutableStateFlow(InVenueDetailsUIState())
    val detailsStateFlow = detailsState.asStateFlow()
    private val mapState = MutableStateFlow(InVenueMapUIState())
    val mapStateFlow = mapState.asStateFlow()
    /**
     * The upgrade map uses its own state, separate from mapState, so the two maps can be shown,
     * reset and retried independently.
     */
    private val upgradeMapState = MutableStateFlow(InVenueMapUIState())
    val upgradeMapStateFlow = upgradeMapState.asStateFlow()
    private val displayDataState = MutableStateFlow(InVenueDetailsDisplayData())
    val displayDataStateFlow = displayDataState.asStateFlow()
    /**
     * The loading state starts as Loading and is replaced only by loadExchangeTicket, with
     * GetExchangeOfferSuccess or Error.
     */
    private val loadingState = MutableStateFlow<InVenueLoadingUiState>(InVenueLoadingUiState.Loading)

    val loadingStateFlow = loadingState.asStateFlow()
    private val upgradeState = MutableStateFlow(TicketUpgradeUIState())

    val upgradeStateFlow = upgradeState.asStateFlow()
    /**
     * Holds the handle of the latest purchase submission; each submitPurchase call overwrites it.
     */
    private var purchaseDisposable: b_2? = null

    /**
     * Set by setDeeplinkUrl; while it is null, loadExchangeTicket does nothing and
     * isDeeplinkUserMismatch returns true.
     */
    private var deeplinkParams: InVenueDeeplinkParams? = null

    /**
     * Assigned only after both the offer request and the payment-method step succeed, so while it
     * is null startPayment, completeFreeExchange and processTokenizedPayment do nothing and
     * isFreeExchange returns true.
     */
    private var exchangeTicketResponse: InVenueExchangeTicketResponse? = null
    /**
     * Filled only on the Adyen path by setPaymentMethodsFromResponse; with the braintree provider
     * it stays null.
     */
    private var paymentMethodsResponse: PaymentMethodsApiResponse? = null

    fun trackButton(buttonType: Analytics.ButtonType) {
        Analytics.trackButtonClick(buttonType = buttonType)
    }

    /**
     * Writes errorPaymentMessage, which is separate from the errorMessage field that purchase
     * failures write.
     */
    fun setError(errorPaymentMessage: String) {
        upgradeState.update { it.copy(errorPaymentMessage = errorPaymentMessage) }
    }

    fun setDetailsLoading(state: Boolean) {
        detailsState.update { it.copy(showLoading = state) }
    }

    fun setDetailsVisible(state: Boolean) {
        detailsState.update { it.copy(showDetails = state) }
    }

    fun setUpgradeLoading(showHideLoading: Boolean) {
        upgradeState.update { it.copy(showLoading = showHideLoading) }
    }

    /**
     * Stores the retry callback in the map state so the UI can call it when the map fails to load.
     */
    fun setMapState(state: Boolean, onRetryMapLoad: () -> Unit) {
        mapState.update { it.copy(show = state, onRetryButtonForMapsClicked = onRetryMapLoad) }
    }

    /**
     * The trailing empty lambda fills copy's trailing function parameter with a no-op, and show is
     * forced to false whatever state is passed.
     */
    fun resetMapState(state: Boolean) {
        mapState.update {
            it.copy(stopLoading = state, show = false) {}
        }
    }

    /**
     * The success page is tracked only when the flag is true, so clearing the success state sends
     * no analytics.
     */
    fun setUpgradeSuccess(showSuccessUpgrade: Boolean) {
        upgradeState.update { it.copy(showCompleted = showSuccessUpgrade) }
        if (showSuccessUpgrade)
            Analytics.trackPage(type = Analytics.PageType.IN_VENUE_EXCHANGE_SUCCESS)
    }

    fun setUpgradeMapState(state: Boolean, onRetryMapLoad: () -> Unit) {
        upgradeMapState.update { it.copy(show = state, onRetryButtonForMapsClicked = onRetryMapLoad) }
    }

    fun resetUpgradeMapState(state: Boolean) {
        upgradeMapState.update {
            it.copy(stopLoading = state, show = false) {}
        }
    }

    /**
     * Handles the result of an activity launched for payment: OK moves on to tokenization or token
     * extraction, cancel only stops the spinner, and an AutoResolveHelper error logs its status
     * and shows a Google Pay error. Any other result code is ignored.
     */
    fun handleActivityResult(
        resultCode: Int,
        data: Intent?,
        triggerTokenization: (Intent) -> Unit
    ) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // An OK result with a null intent does nothing, so the upgrade loading flag keeps
                // its current value.
                data?.let { intent ->
                    if (configRepository.isBraintreeEnabled() == true) {
                        triggerTokenization.invoke(intent)
                    } else {
                        // Without Braintree, the Google Pay token is read straight from the
                        // PaymentData, and null is passed as the nonce.
                        PaymentData.getFromIntent(intent)?.let { handlePaymentSuccess(it, null) }
                    }
                }
            }

            Activity.RESULT_CANCELED -> {
                setUpgradeLoading(false)
            }

            // The status is logged only when the intent holds one, but the error message and
            // loading reset happen in every case.
            AutoResolveHelper.RESULT_ERROR -> {
                AutoResolveHelper.getStatusFromIntent(data)?.let {
                    Log.e("RESULT_ERROR", "-> " + it.k())
                }
                setError("There's a problem with google pay right now. Please try again.")
                setUpgradeLoading(false)
            }
        }
    }


    /**
     * Pulls the gateway token from the Google Pay PaymentData JSON at
     * paymentMethodData.tokenizationData.token and hands it on with the optional nonce.
     */
    fun handlePaymentSuccess(paymentData: PaymentData, paymentNonce: y0_2?) {
        val json = paymentData.toJson()

        try {
            // A missing key or malformed JSON throws JSONException, which is only logged, so no
            // purchase is submitted and no state changes.
            val jo = JSONObject(json)
            val paymentMethodData = jo.getJSONObject("paymentMethodData")

            val tokenizationData = paymentMethodData.getJSONObject("tokenizationData")
            val token = tokenizationData.getString("token")
            processTokenizedPayment(token, paymentNonce)
        } catch (e: JSONException) {
            Log.e("handlePaymentSuccess", "Error: $e")
        }
    }

    /**
     * Builds a paid purchase request from the stored exchange offer's basket id and total, plus
     * the user's email or an empty string when no user details exist.
     */
    private fun processTokenizedPayment(
        paymentTokenizationData: String,
        nonce: y0_2?
    ) {
        // Nothing is submitted when no exchange offer has been loaded yet.
        exchangeTicketResponse?.let {
            submitPurchase(
                configRepository.buildPaymentPurchaseRequest(
                    email = userDetailsPersistence.getUserDetails()?.emailAddress ?: "",
                    basketId = it.basketId,
                    amount = it.total,
                    paymentTokenizationData = paymentTokenizationData,
                    nonce = nonce
                )
            )
        }
    }

    /**
     * Shared end point for paid and free purchases: it clears any earlier error, shows the upgrade
     * spinner and sends the basket purchase, routing the outcome to handlePurchaseResponse or
     * handlePurchaseError.
     */
    private fun submitPurchase(purchaseRequest: v_2<*, *>) {
        upgradeState.update { it.copy(showLoading = true, errorMessage = "") }

        // The request's two parts are cast to String and PurchaseBasketRequest, so a request built
        // with other types fails here with a ClassCastException.
        purchaseDisposable = showsService
            .purchaseBasket(purchaseRequest.d() as String, purchaseRequest.c() as PurchaseBasketRequest)
            .n()
            .v(Id.a_2.a())
            .k(pd.a_2.a()).r(
                { purchaseResponse: PurchaseBasketResponse ->
                    handlePurchaseResponse(purchaseResponse)
                },
                { error: Throwable ->
                    handlePurchaseError(error)
                }
            )
    }

    /**
     * A response counts as a completed upgrade only when it carries an orderId; a response without
     * one shows the check-your-ticket message instead.
     */
    private fun handlePurchaseResponse(response: PurchaseBasketResponse) {

        if (response.orderId != null) {
            upgradeState.update { it.copy(showLoading = false, showCompleted = true) }
        } else {
            upgradeState.update {
                it.copy(
                    showLoading = false,
                    showCompleted = false,
                    errorMessage = "We encountered an error processing your request. To confirm if your purchase was completed, please check your ticket in your account"
                )
            }
        }
    }

    /**
     * Any failure shows the same check-your-ticket message, because the purchase may still have
     * gone through on the server.
     */
    private fun handlePurchaseError(error: Throwable) {
        upgradeState.update {
            it.copy(
                showLoading = false,
                showCompleted = false,
                errorMessage = "We encountered an error processing your request. To confirm if your purchase was completed, please check your ticket in your account"
            )
        }
        // A 404 is detected only by searching the error's localized message text, so it is missed
        // when the message lacks that digit sequence.
        if (error.localizedMessage?.contains("404") == true) {
            Analytics.trackPage(type = Analytics.PageType.IN_VENUE_ERROR_404)
        }
    }

    /**
     * Converts the offer into display strings: face values arrive in minor units and are divided
     * by 100 before currency formatting. For example, old seats of 5000 and 5000 show 100.00, new
     * seats of 7500 and 7500 show 150.00, and a response total of 5000 shows 50.00 in the summary.
     */
    private fun buildDisplayData(
        exchangeTicketResponse: InVenueExchangeTicketResponse,
        deeplinkParams: InVenueDeeplinkParams
    ) {
        // Dividing by 100f yields a Float, so cents are kept rather than truncated by integer
        // division.
        val currentTotal =
            exchangeTicketResponse.oldSeats.sumOf { it.faceValue } / 100f
        val newTotal =
            exchangeTicketResponse.newSeats.sumOf { it.faceValue } / 100f

        // The locale region comes from the fast-check payment config's country code, so a country
        // code of AU formats amounts as Australian dollars, for example 75.5 as $75.50.
        val newCountry = Locale.Builder()
            .setLanguage("en")
            .setRegion(
                configRepository.getFastCheckPaymentConfig()?.countryCode.orEmpty()
            )
            .build()

        // The charged total comes from the response's own total and not from the difference
        // between the two seat sums.
        val totalFormatted =
            NumberFormat.getCurrencyInstance(newCountry)
                .format(exchangeTicketResponse.total / 100f)
        // Each URL is built as a config base plus oid and basketid query parameters; order 123
        // with basket b9 gives base?oid=123&basketid=b9. The summary heading swaps the {amount}
        // placeholder for the formatted total.
        displayDataState.update {
            it.copy(
                currentTickets = InVenueTicketBreakDownData(
                    title = "Current tickets",
                    priceCategoryName = exchangeTicketResponse.oldSeats.first().priceCategoryName
                        ?: "",
                    seats = exchangeTicketResponse.oldSeats.map { oldSeat ->
                        InVenueTicketBreakDownData.InVenueTicketBreakDownSeatData(
                            section = oldSeat.section ?: "",
                            row = oldSeat.row ?: "",
                            seat = oldSeat.name ?: "",
                            price = NumberFormat.getCurrencyInstance(newCountry)
                                .format(oldSeat.faceValue / 100f),
                            priceType = oldSeat.priceTypeName ?: ""
                        )
                    },
                    amount =
                        NumberFormat.getCurrencyInstance(newCountry).format(currentTotal)
                ),
                upgradeTickets = InVenueTicketBreakDownData(
                    title = "Upgrade tickets",
                    priceCategoryName = exchangeTicketResponse.newSeats.first().priceCategoryName
                        ?: "",
                    seats = exchangeTicketResponse.newSeats.map { newSeat ->
                        InVenueTicketBreakDownData.InVenueTicketBreakDownSeatData(
                            section = newSeat.section ?: "",
                            row = newSeat.row ?: "",
                            seat = newSeat.name ?: "",
                            price = NumberFormat.getCurrencyInstance(newCountry)
                                .format(newSeat.faceValue / 100f),
                            priceType = newSeat.priceTypeName ?: ""
                        )
                    },
                    amount =
                        NumberFormat.getCurrencyInstance(newCountry).format(newTotal)
                ),
                total = totalFormatted,
                summaryHeading = configRepository.getExchangeSummaryText()
                    .replace("{amount}", totalFormatted),
                userName = "Hi ${userFacade.getUserDetails()?.firstName}!",
                titleLogo = configRepository.getImageUrl(exchangeTicketResponse.product.thumbnail),
                title = exchangeTicketResponse.product.title ?: "",
                subTitle = exchangeTicketResponse.product.displayDate(),
                address = exchangeTicketResponse.product.venueDescription(),
                summaryUrl = configRepository.getConfigValue("ticketExchangeSeatMapSummaryUrl") +
                        "?oid=" + deeplinkParams.orderId +
                        "&basketid=${exchangeTicketResponse.basketId}",
                seatMapUrl = configRepository.getConfigValue("ticketExchangeSeatMapUrl") +
                        "?oid=" + deeplinkParams.orderId +
                        "&basketid=${exchangeTicketResponse.basketId}"
            )
        }
    }

    /**
     * Returns null until loadExchangeTicket has fully succeeded.
     */
    fun getExchangeTicketResponse(): InVenueExchangeTicketResponse? {
        return exchangeTicketResponse
    }

    /**
     * Parses the URL once; the result drives the offer request, the user check and the analytics
     * properties.
     */
    fun setDeeplinkUrl(url: String) {
        deeplinkParams = url.toInVenueDeeplinkParams()
    }

    /**
     * Compares against the stringified customer id, so with no parsed deeplink the left side is
     * null and the result is true.
     */
    fun isDeeplinkUserMismatch(): Boolean {
        return deeplinkParams?.customerId != userFacade.getUserDetails()?.customerId.toString()
    }

    /**
     * Requests the reserved offer for the deeplink's order, then loads payment methods before it
     * reports success, so the success state, cookies, analytics and display data only happen once
     * both steps succeed. A failure of either step sets the Error state.
     */
    fun loadExchangeTicket() {
        deeplinkParams?.let { params ->
            add(
                userFacade.getInVenueExchangeTicket(
                    url = configRepository.getConfigValue("ticketsBaseUrl") +
                            "exchange/v3/reserved/" + params.orderId,
                    body = InVenueExchangeTicketBody(
                        expectedRowCount = params.eventCode,
                        shortHash = params.shortHash,
                        product = params.product,
                        expectedSeatingMode = params.destinationSection,
                        expectedPriceCategories = params.expectedPriceCategories,
                        section = params.section,
                        expectedFaceValue = params.expectedFaceValue,
                    )
                )
                    .h(pd.a_2.a())
                    .m(Id.a_2.a())
                    .e { loadingState.value = InVenueLoadingUiState.Loading }
                    .k(
                        { response: InVenueExchangeTicketResponse ->
                            fetchPaymentMethods(
                                {
                                    // Success is published before the response is stored and the
                                    // display data is built, all inside the same callback.
                                    loadingState.value = InVenueLoadingUiState.GetExchangeOfferSuccess("")
                                    CookieManagerHelper.setCookies(
                                        customerId = userDetailsPersistence.getCustomerId(),
                                        requestPrivacyOptionsRequired = configRepository.isRequestPrivacyOptionsRequired(),
                                        userGdprAccepted = sharedPreferences.getBoolean(
                                            "user_gdpr_accepted",
                                            false
                                        )
                                    )
                                    // The exchange-displayed event carries the deeplink's
                                    // campaign, source, medium, event code and destination section
                                    // values.
                                    Analytics.trackPage(
                                        type = Analytics.PageType.IN_VENUE_EXCHANGE_DISPLAYED,
                                        properties = Bundle().apply {
                                            putString(
                                                "braze_campaign_id",
                                                params.brazeCampaignId
                                            )
                                            putString(
                                                "braze_campaign_name",
                                                params.brazeCampaignName
                                            )
                                            putString(
                                                "source",
                                                params.source
                                            )
                                            putString(
                                                "medium",
                                                params.medium
                                            )
                                            putString(
                                                "medium",
                                                params.medium
                                            )
                                            putString(
                                                "event_code",
                                                params.eventCode
                                            )
                                            putString(
                                                "destination_section",
                                                params.destinationSection
                                            )
                                        }
                                    )

                                    // Storing the response here is what enables startPayment,
                                    // completeFreeExchange and the token path afterwards.
                                    exchangeTicketResponse = response
                                    buildDisplayData(response, params)
                                },
                                { error ->
                                    loadingState.value = InVenueLoadingUiState.Error(error)
                                }
                            )
                        },
                        { error: Throwable ->
                            FirebaseCrashlytics.getInstance().recordException(error)
                            // A 404 in the message text is tracked as the no-seats page; every
                            // other failure is tracked as a general exchange error.
                            loadingState.value = InVenueLoadingUiState.Error(error)
                            if (error.localizedMessage?.contains("404") == true)
                                Analytics.trackPage(type = Analytics.PageType.IN_VENUE_ERROR_NO_SEATS)
                            else Analytics.trackPage(type = Analytics.PageType.IN_VENUE_EXCHANGE_ERROR)
                        }
                    )
            )
        }
    }

    /**
     * Records the basket id on TicketExchangeActivity, then opens the drop-in with the total in
     * minor units when something is owed; a total of zero or less takes the free purchase path
     * instead.
     */
    fun startPayment(
        showAdyenDropIn: (Long) -> Unit,
    ) {
        exchangeTicketResponse?.let {
            TicketExchangeActivity.setBasketId(it.basketId)

            if (it.total > 0) {
                showAdyenDropIn.invoke(it.total)
            } else {
                completeFreeExchange()
            }
        }
    }

    /**
     * Loads the Adyen payment methods for the fast-check customer and reports the result through
     * the two callbacks.
     */
    private fun fetchPaymentMethods(
        onCompleted: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The braintree provider needs no method list, so completion is signalled at once and
        // paymentMethodsResponse stays null.
        if (configRepository.getPaymentProvider() == BRAINTREE) {
            onCompleted.invoke()
            return
        }
        // A missing config or customer id is sent as an empty string instead of skipping the
        // request.
        configRepository.getFastCheckPaymentConfig()?.customerId.orEmpty().let { customerId ->
            val url = configRepository.getConfigValue("basketUrl") + "/paymentMethods"
            add(
                userFacade.getPaymentMethods(
                    url = url,
                    paymentMethodBody = PaymentMethodBody(
                        customerId = customerId,
                        platform = ADYEN,
                        paymentMethod = "adyendropin"
                    )
                )
                    .m(Id.a_2.a())
                    .h(pd.a_2.a())
                    .k(
                        { response: PaymentMethodResponse ->
                            setPaymentMethodsFromResponse(
                                onCompleted,
                                onError,
                                response
                            )
                        },
                        { error: Throwable ->
                            onError.invoke(error)
                        }
                    )
            )
        }
    }

    /**
     * Submits a purchase with no payment token, using the stored basket id and total; nothing
     * happens when no offer is loaded.
     */
    fun completeFreeExchange() {
        exchangeTicketResponse?.let {
            submitPurchase(
                configRepository.buildFreePurchaseRequest(
                    email = userDetailsPersistence.getUserDetails()?.emailAddress ?: "",
                    basketId = it.basketId,
                    amount = it.total
                )
            )
        }
    }

    /**
     * Parses the JSON string of methods into the Adyen response type and keeps the stored methods,
     * but only the card ("scheme") and Google Pay entries from the available list.
     */
    private fun setPaymentMethodsFromResponse(
        onCompleted: () -> Unit,
        onError: (Throwable) -> Unit,
        response: PaymentMethodResponse
    ) {
        try {
            val gson = Gson()
            // A null or invalid JSON string causes Gson to throw or return null; either way the
            // failure surfaces as an exception that the catch below passes to onError.
            val paymentMethodsObj =
                gson.fromJson(response.paymentMethods, PaymentMethodsApiResponse::class.java)
            val storedPaymentMethods = paymentMethodsObj.storedPaymentMethods
            val allowedPaymentMethods = paymentMethodsObj.paymentMethods

            // Only card and Google Pay methods are offered
            val allowedGooglePay = allowedPaymentMethods?.filter { method ->
                method.type == "scheme" || method.type == "googlepay"
            }

            // A null method list stays null after the filter, because of the safe call.
            paymentMethodsResponse = PaymentMethodsApiResponse(
                storedPaymentMethods,
                allowedGooglePay
            )

            onCompleted.invoke()

        } catch (e: Exception) {
            onError.invoke(e)
        }
    }

    /**
     * Builds a Google Pay data request from the fast-check config and asks the client for payment
     * data. Immediate success skips the sheet, a resolvable failure launches the sheet through the
     * caller, and any other failure shows an error and stops the spinner.
     */
    fun startGooglePay(
        paymentsClient: PaymentsClient?,
        amount: Long,
        basketId: String?,
        merchantId: String,
        clientKey: String,
        merchantName: String,
        showGooglePaySheet: (IntentSenderRequest) -> Unit,
        proceedGooglePayWithoutSheet: (PaymentData) -> Unit
    ) {
        // Braintree settings are attached only when Braintree is enabled; merchantId and clientKey
        // are passed as the authorization and client tokens.
        val brainTreeConfig = if (configRepository.isBraintreeEnabled() == true) {
            BrainTreeConfig(
                authorizationToken = merchantId,
                clientToken = clientKey,
            )
        } else null

        val allowedAuthMethods = configRepository.getAllowedAuthMethods()
        val configRepositoryValues = configRepository.getFastCheckPaymentConfig()

        // Without a fast-check payment config the call does nothing, so the caller's loading state
        // is left unchanged.
        configRepositoryValues?.let { paymentConfig ->
            val paymentDataRequestJson = GPayUtil.getPaymentDataRequest(
                allowedAuthMethods,
                paymentConfig.gatewayMerchantId,
                amount = Math.round(amount.toDouble()),
                basketId = basketId ?: "",
                merchantName = merchantName,
                brainTreeConfig
            )
            // A null request is only logged, so the upgrade spinner is not reset on this path.
            if (paymentDataRequestJson == null) {
                Log.e("RequestPayment", "Can't fetch payment data request")
                return
            }

            val request =
                PaymentDataRequest.fromJson(paymentDataRequestJson.toString())
            request.let { req ->
                paymentsClient?.loadPaymentData(req)?.let { task ->
                    task.addOnCompleteListener { completedTask: Task<PaymentData> ->
                        if (completedTask.isSuccessful) {
                            // A successful task with a null result invokes neither callback.
                            completedTask.result?.let {
                                proceedGooglePayWithoutSheet.invoke(it)
                            }
                        } else {
                            val exception = completedTask.exception
                            // A resolvable exception carries a pending intent that the caller
                            // launches to show the Google Pay sheet.
                            if (exception is ResolvableApiException) {
                                showGooglePaySheet.invoke(
                                    IntentSenderRequest.Builder(
                                        exception.resolution
                                    ).build()
                                )
                            } else {
                                // A null paymentsClient skips the whole request without reaching
                                // this error handling.
                                Log.e("RequestPayment", "Non-resolvable error getting payment data: ", exception)
                                setError("Could not launch Google Pay. Please try again.")
                                setUpgradeLoading(false)
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Passes the client key and amount through together with the current fast-check payment
     * config.
     */
    fun getGooglePayTokenRequest(clientKey: String, amount: Long): g_2? {
        return getGooglePayConfiguration(
            clientKey = clientKey,
            amount = amount,
            appState = configRepository.getFastCheckPaymentConfig()
        )
    }

    /**
     * Strips the braces so "{firstName}" becomes "firstName", then returns the config value for
     * that key.
     */
    fun getUserNameOrDefault(name: String): String {
        // Strips the braces of a "{key}" placeholder before the config lookup
        val finalText = Regex("[{}]").replace(name, "")
        return finalText.let {
            configRepository.getConfigValue(it)
        }
    }

    /**
     * Compares against the same provider constant that fetchPaymentMethods checks.
     */
    fun isBraintree() = configRepository.getPaymentProvider() == BRAINTREE

    /**
     * A missing offer counts as zero, so this returns true before any offer has loaded.
     */
    fun isFreeExchange() = (exchangeTicketResponse?.total ?: 0L) == 0L

    /**
     * Signed-in users start at the loading screen, which triggers the offer fetch; everyone else
     * starts at sign-in.
     */
    fun getStartScreen(): String {
        if (userDetailsPersistence.isLoggedIn()) {
            return InVenueNavGraph.InVenueLoadingScreen.route
        }
        return InVenueNavGraph.SignInScreen.route
    }

    fun getPaymentMethodsResponse(): PaymentMethodsApiResponse? {
        return paymentMethodsResponse
    }

    /**
     * BRAINTREE is matched against the configured payment provider, and ADYEN is sent as the
     * platform in the payment-methods request body.
     */
    companion object {
        private const val BRAINTREE = "braintree"
        private const val ADYEN = "adyen"
    }
}
