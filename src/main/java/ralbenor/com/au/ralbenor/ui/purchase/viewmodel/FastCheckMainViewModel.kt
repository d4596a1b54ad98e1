/*
 * Runs a ticket checkout as a ViewModel. It keeps the chosen sales offer and price category in
 * state flows, builds a basket request from either one selected demand or a map of quantities,
 * creates the basket, then loads it and posts a summary. purchaseBasket sends payment data with
 * totals in cents, then polls the shared-ticket search until the order's tickets carry full
 * metadata or the retries run out. BasketManager holds the basket id and basket between calls, so
 * setSalesOffer (and setPriceCategory for quantities) must come before basket creation, and
 * customer must be set before purchaseBasket. Every network call stores its handle in the one
 * subscription field, replacing the previous one.
 */
package ralbenor.com.au.ralbenor.ui.purchase.viewmodel

import Af.N_2
import Af.P_2
import Af.h_2
import Af.z_2

import Ld.v_2

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.A_2
import androidx.lifecycle.V_2
import androidx.lifecycle.y_2

import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.collections.u_2

import l8.y0_2

import lb.c_2

import qb.o_2

import qd.b_2

import ralbenor.com.au.ralbenor.api.ShowsService
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.models.BasketPaymentData
import ralbenor.com.au.ralbenor.models.CreateBasketRequest
import ralbenor.com.au.ralbenor.models.CreateDemand
import ralbenor.com.au.ralbenor.models.FastCheckSalesOffer
import ralbenor.com.au.ralbenor.models.Fee
import ralbenor.com.au.ralbenor.models.OptIn
import ralbenor.com.au.ralbenor.models.Payment
import ralbenor.com.au.ralbenor.models.ProviderConfiguration
import ralbenor.com.au.ralbenor.models.PurchaseBasketRequest
import ralbenor.com.au.ralbenor.models.PurchaseCustomer
import ralbenor.com.au.ralbenor.models.SeatsRequirement
import ralbenor.com.au.ralbenor.models.TicketShareSearchResponse
import ralbenor.com.au.ralbenor.models.createFee
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.Analytics
import ralbenor.com.au.ralbenor.ui.purchase.BasketManager
import ralbenor.com.au.ralbenor.ui.purchase.FastCheckConfigManager

import uf.r_2

/**
 * Results reach the UI only through the LiveData and flow getters below. Failures are reported as
 * values on those streams, not thrown.
 */
class FastCheckMainViewModel(
    private val showsService: ShowsService,
    private val userFacade: UserFacade,
    private val userDetailsPersistence: UserDetailsPersistence,
    private val configRepository: ConfigRepository,
    private val applicationContext: Context
) : V_2() {

    var listener: o_2? = null
    var customer: PurchaseCustomer? = null
    /**
     * In purchaseBasket, the value from a non-null promotion is used as the payment token;
     * paymentCode is used when promotion is null or gives null.
     */
    private var promotion: y0_2? = null
    private var paymentCode: String = ""
    /**
     * Written only by refreshBasketCount: true when the reported count is exactly 0, and false on
     * any error.
     */
    var isCountZero: Boolean = false
        private set

    /**
     * Holds the handle of the most recent request only, because each network method overwrites it.
     */
    private var subscription: b_2? = null
    /**
     * purchaseBasket resets this to 0 on success, and each fetchTickets call adds one before
     * comparing it with the configured retry limit.
     */
    private var fetchAttempts = 0

    var orderId: String = ""
        private set

    /**
     * Replaced on every successful ticket fetch, including fetches whose tickets still lack
     * metadata.
     */
    var tickets: List<TicketShareSearchResponse.ShareableTicketDTO> = u_2.k()
        private set

    /**
     * On failure, createBasket posts a summary with a null first value and 0F, so observers must
     * handle that case.
     */
    private val _basketSummary = A_2<v_2>()
    private val _purchaseComplete = A_2<Boolean>()
    private val _ticketsUnavailable = A_2<Boolean>()
    private val _walletJwt = A_2<String>()
    private val _walletError = A_2<Boolean>()
    private val _loadError = A_2<Boolean>()

    /**
     * The basket builders read the offer and category directly from these backing flows; a null
     * value makes them return without sending anything.
     */
    private val _salesOffer: z_2<FastCheckSalesOffer?> = P_2.a(null)
    private val salesOffer: N_2<FastCheckSalesOffer?> = h_2.b(_salesOffer)
    private val _priceCategory: z_2<FastCheckSalesOffer.PriceCategory?> = P_2.a(null)
    private val priceCategory: N_2<FastCheckSalesOffer.PriceCategory?> = h_2.b(_priceCategory)

    private val _loading: z_2<Boolean> = P_2.a(false)
    val loading: N_2<Boolean> = h_2.b(_loading)

    val client: c_2 = lb.b_2.b(applicationContext)

    /**
     * Only stored and returned by getArea. The basket builders use their own local area, taken
     * from the demand or the category.
     */
    private var area: String = ""

    fun setPaymentCode(paymentCode: String) {
        this.paymentCode = paymentCode
    }

    fun setPromotion(promotion: y0_2?) {
        this.promotion = promotion
    }

    fun setArea(area: String) {
        this.area = area
    }

    fun setLoading(status: Boolean) {
        _loading.value = status
    }

    fun setSalesOffer(offer: FastCheckSalesOffer?) {
        _salesOffer.value = offer
    }

    fun setPriceCategory(category: FastCheckSalesOffer.PriceCategory?) {
        _priceCategory.value = category
    }

    val salesOfferFlow: N_2<FastCheckSalesOffer?> get() = salesOffer
    val priceCategoryFlow: N_2<FastCheckSalesOffer.PriceCategory?> get() = priceCategory

    val walletJwtLiveData: y_2<String> get() = _walletJwt
    val loadErrorLiveData: y_2<Boolean> get() = _loadError
    val walletErrorLiveData: y_2<Boolean> get() = _walletError
    val ticketsUnavailableLiveData: y_2<Boolean> get() = _ticketsUnavailable
    val purchaseCompleteLiveData: y_2<Boolean> get() = _purchaseComplete
    val basketSummaryLiveData: y_2<v_2> get() = _basketSummary

    /**
     * When both config values are non-empty, the offer's purchase field is passed with them
     * through r_2.N. Otherwise the raw purchase field is returned. A missing purchase field gives
     * "" either way; for example, an empty basePurchaseUrl returns the raw field unchanged.
     */
    fun buildPurchaseUrl(offer: FastCheckSalesOffer): String {
        val basePurchaseUrl = configRepository.getConfigValue("basePurchaseUrl")
        val customViewUrl = configRepository.getConfigValue("customViewUrl")
        val purchaseUrl: String? =
            if (basePurchaseUrl.isNotEmpty() && customViewUrl.isNotEmpty()) {
                offer.productContent?.fields?.purchase?.let {
                    r_2.N(
                        it,
                        basePurchaseUrl,
                        customViewUrl,
                        false,
                        4,
                        null
                    )
                }
            } else {
                offer.productContent?.fields?.purchase
            }
        return purchaseUrl ?: ""
    }

    /**
     * Both callbacks write isCountZero, so its value reflects only the latest completed check.
     */
    fun refreshBasketCount() {
        client
            .j(3)
            .h { count ->
                isCountZero = count == 0
            }
            .f { it -> isCountZero = false }
    }

    /**
     * selectedIndex must be a valid index into offer.demand. A null demand list throws at the !!
     * below. Without an Android payment config, the fee type falls back to 0, the fee code to "",
     * and the channel to null.
     */
    fun createBasketForDemand(selectedIndex: Int) {
        val offer = _salesOffer.value ?: return
        val payment = FastCheckConfigManager.getAndroidPayment()

        val paymentFeeType = payment?.paymentFeeType ?: 0
        val applicablePaymentFeeCode = payment?.applicablePaymentFeeCode ?: ""
        val selectedDemand = offer.demand!![selectedIndex]
        val channel = payment?.salesChannel?.toInt()

        val productId = offer.productId
        val area = selectedDemand.area
        val demand = selectedDemand.toCreateDemand()

        val demands = ArrayList<CreateDemand>()
        demands.add(demand)
        val seatsRequirement = SeatsRequirement(offer.productContent?.fields?.venue_code, area)
        val seatsOverall = ArrayList<SeatsRequirement>()
        seatsOverall.add(seatsRequirement)

        val fees = ArrayList<Fee>()
        // For each fee on the demand, the applicable fees for this payment type and code go
        // through u_2.m0. A Fee is added only when that result and its code are both non-null, so
        // fees with nothing applicable are dropped silently.
        selectedDemand.offerFees?.forEach { demandOfferFee ->
            val applicableOfferFee = demandOfferFee.applicableFees(paymentFeeType, applicablePaymentFeeCode)
            val offerFee = u_2.m0(applicableOfferFee)
            offerFee?.code?.let {
                fees.add(createFee(demandOfferFee.type, it))
            }
        }

        // Basket-level fees get the same treatment and are added after the demand fees.
        offer.basketFees?.forEach { basketFee ->
            val offerFee = u_2.m0(basketFee.applicableFees(paymentFeeType, applicablePaymentFeeCode))
            offerFee?.code?.let {
                fees.add(createFee(basketFee.type, it))
            }
        }

        val basketRequest = CreateBasketRequest(
            channel, productId, area, demands, seatsOverall, fees
        )
        createBasket(basketRequest)
    }

    /**
     * qtyMap maps price type id to ticket count. Example: a price type with admitCount 2 and qty 3
     * yields a CreateDemand with 6 and 3. Ids missing from the category are ignored, and counts of
     * 0 or less are skipped. The request is still sent if no demand remains.
     */
    fun createBasketForQuantities(qtyMap: HashMap<Int, Int>) {
        val offer = _salesOffer.value ?: return
        val category = _priceCategory.value ?: return
        val payment = FastCheckConfigManager.getAndroidPayment()

        val paymentFeeType = payment?.paymentFeeType ?: 0
        val applicablePaymentFeeCode = payment?.applicablePaymentFeeCode ?: ""
        val channel = payment?.salesChannel?.toInt()

        val productId = offer.productId
        val area = category.area

        val demands = ArrayList<CreateDemand>()

        category.priceTypes?.forEach { priceType ->
            if (qtyMap.containsKey(priceType.id)) {
                val qty = qtyMap[priceType.id] ?: 0
                if (qty > 0) {
                    demands.add(
                        CreateDemand(
                            priceType.id,
                            priceType.admitCount * qty,
                            qty,
                            priceType.offerCode
                        )
                    )
                }
            }
        }

        val seatsRequirement = SeatsRequirement(offer.productContent?.fields?.venue_code, area)
        val seatsOverall = ArrayList<SeatsRequirement>()
        seatsOverall.add(seatsRequirement)

        val fees = ArrayList<Fee>()
        // Fees here come from the offer-wide offerFees, not from a selected demand, unlike
        // createBasketForDemand.
        offer.offerFees?.forEach { demandOfferFee ->
            val applicableOfferFee = demandOfferFee.applicableFees(paymentFeeType, applicablePaymentFeeCode)
            val offerFee = u_2.m0(applicableOfferFee)
            offerFee?.code?.let {
                fees.add(createFee(demandOfferFee.type, it))
            }
        }

        offer.basketFees?.forEach { basketFee ->
            val offerFee = u_2.m0(basketFee.applicableFees(paymentFeeType, applicablePaymentFeeCode))
            offerFee?.code?.let {
                fees.add(createFee(basketFee.type, it))
            }
        }

        val basketRequest = CreateBasketRequest(
            channel, productId, area, demands, seatsOverall, fees
        )
        createBasket(basketRequest)
    }

    /**
     * The two calls run in sequence: the basket id from the create response is saved before the
     * basket is fetched, so it stays in BasketManager even if the fetch fails. Success stores the
     * basket and posts a summary built from BasketManager.getSummary().
     */
    fun createBasket(basketRequest: CreateBasketRequest) {
        val basePath = FastCheckConfigManager.getBasePath()

        subscription = showsService.createBasket(basePath, basketRequest)
            .n()
            .h { createRsp ->
                BasketManager.setBasketId(createRsp.basketId)
                val path = basePath + "/" + createRsp.basketId
                showsService.getBasket(path).n()
            }
            .v(Id.a_2.a())
            .k(pd.a_2.a())
            .r(
                sd.c_2 { basket ->
                    BasketManager.setBasket(basket)
                    val summary = BasketManager.getSummary()
                    _basketSummary.m(v_2(summary.c(), summary.d()))
                },
                sd.c_2 { err -> _basketSummary.m(v_2(null, 0F)) })
    }

    /**
     * The path uses whatever basket id BasketManager holds at call time. The id is cleared only on
     * success; errors are ignored and leave it set.
     */
    fun releaseBasket() {
        val path = FastCheckConfigManager.getBasePath() + "/" + BasketManager.getBasketId()

        subscription = showsService.deleteBasketUnauthenticated(path)
            .g(Id.a_2.a())
            .d(pd.a_2.a())
            .e(
                sd.a_2 { BasketManager.setBasketId(null) },
                sd.c_2 { }
            )
    }

    /**
     * Does nothing while customer is null. The psp reference is the configured prefix followed by
     * a fresh random UUID, so each call sends a new reference.
     */
    fun purchaseBasket() {
        if (customer != null) {
            val payment = FastCheckConfigManager.getAndroidPayment()

            val pspReference = "${payment?.pspReferencePrefix}${UUID.randomUUID()}"
            val paymentToken = promotion?.a() ?: paymentCode
            val basketPaymentData = BasketPaymentData(pspReference, paymentToken)

            val configuration = ProviderConfiguration(
                payment?.method ?: "",
                payment?.provider ?: "",
                payment?.tenant ?: ""
            )

            val paymentData = Payment(
                basketPaymentData,
                configuration,
                payment?.merchantId ?: ""
            )

            val currency = payment?.currencyCode ?: ""
            val channel = payment?.salesChannel ?: ""

            // Amounts are sent in hundredths and rounded. Example: a total of 45.67 becomes 4567.0
            // and is sent as 4567.
            val total = 100F * BasketManager.getTotalAmount()
            val totalAmount = Math.round(total)
            val feesTotal = 100F * BasketManager.getTotalFees()
            val totalFees = Math.round(feesTotal)
            val basketId = BasketManager.getBasketId()

            val basePath = FastCheckConfigManager.getBasePath() + "/" + basketId + "/" + "purchase"

            // One opt-in with value 1 and false is built, and the same single-element list goes in
            // both as optIns and as multiResponse.
            val points = 1
            val pointsDeductible = points
            val optIn = OptIn(pointsDeductible, false)
            val optIns = u_2.e(optIn)

            val multiResponse = u_2.e(optIn)

            val purchaseBasketRequest =
                PurchaseBasketRequest(
                    paymentData,
                    channel,
                    totalAmount,
                    totalFees,
                    currency,
                    customer!!,
                    optIns,
                    multiResponse
                )

            // On success the order id and sign-in token are saved (null becomes ""), the attempt
            // counter is reset, completion is posted, and ticket polling starts. On error only
            // false is posted.
            subscription = showsService
                .purchaseBasket(basePath, purchaseBasketRequest)
                .n()
                .v(Id.a_2.a())
                .k(pd.a_2.a())
                .r(
                    sd.c_2 { basketRsp ->
                        orderId = basketRsp.orderId ?: ""
                        userDetailsPersistence.setSignInToken(basketRsp.signInToken ?: "")
                        userDetailsPersistence.setTicketsRefreshNeeded(false)
                        fetchAttempts = 0
                        _purchaseComplete.m(true)
                        fetchTickets(orderId)
                    },
                    sd.c_2 { err -> _purchaseComplete.m(false) }
                )
        }
    }

    /**
     * Returns the value from setArea, which defaults to "".
     */
    fun getArea(): String = this.area

    /**
     * The share base URL is joined to "share/search" with no separator added, so it must end with
     * a slash. Without a payment config, retries is 0, so a single failed or incomplete fetch ends
     * polling.
     */
    private fun fetchTickets(orderId: String) {
        val payment = FastCheckConfigManager.getAndroidPayment()

        val retries = payment?.fetchTicketsRetries ?: 0
        fetchAttempts++

        var baseUrl = FastCheckConfigManager.getShareBaseUrl()
        val path = baseUrl + "share/search"

        subscription = userFacade.fetchSharedTickets(path)
            .o()
            .g { it.data }
            // Keep only active tickets of this order that the user owns or holds
            .f { ticket ->
                !ticket.isReversed && ticket.product != null &&
                    (ticket.isOwner || ticket.current?.isHolder == true) &&
                    ticket.orderId == orderId
            }
            .r()
            .m(Id.a_2.a())
            .h(pd.a_2.a())
            .k(sd.c_2 { tickets ->
                this.tickets = tickets

                // Becomes false if any ticket lacks a group id, ticket id or salt, since
                // buildMobileTicketUrl needs all three.
                var hasAllMetaData = true

                tickets.forEach { ticket ->
                    if (ticket.ticketGroupId == null || ticket.ticketId == null || ticket.salt == null) {
                        hasAllMetaData = false
                    }
                }

                // The same true value is posted both when tickets are complete and when attempts
                // exceed retries. Example: with retries 2, attempts 1 and 2 reschedule, and
                // attempt 3 posts true whatever the tickets hold. An empty list always waits for
                // retry.
                if ((hasAllMetaData && tickets.size > 0) || fetchAttempts > retries) {
                    _ticketsUnavailable.m(true)
                } else {
                    // Tickets not ready yet, try again later
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            fetchTickets(orderId)
                        }
                    }, 5000L)
                }
            },
                sd.c_2 { err ->
                    if (fetchAttempts > retries) {
                        _ticketsUnavailable.m(true)
                    } else {
                        fetchTickets(orderId)
                    }
                })
    }

    /**
     * Builds the deep link from the configured host name followed by the group id, salt, ticket id
     * and source. The stored sign-in token is added when present. The event parameter is added
     * when mobile tickets are enabled in config, or when the product is supported.
     */
    fun buildMobileTicketUrl(ticket: TicketShareSearchResponse.ShareableTicketDTO): String {
        var mobileTicketDeepLink = configRepository
            .getConfigValue("mobileTicketHostName")
            .plus("${ticket.ticketGroupId}")
            .plus("&s=${ticket.salt}")
            .plus("&t=${ticket.ticketId}")
            .plus("&source=appview")

        var token = userDetailsPersistence.getSignInToken()
        token?.let {
            mobileTicketDeepLink = mobileTicketDeepLink.plus("&token=${it}")
        }
        return if (configRepository.shouldShowMobileTickets()) {
            mobileTicketDeepLink.plus("&event=${ticket.productId}")
        } else if (isSupportedProduct(ticket)) {
            mobileTicketDeepLink.plus("&event=${ticket.productId}")
        } else {
            mobileTicketDeepLink
        }
    }

    /**
     * Returns true when r_2.Z returns true for supportedProductIds with the product id, or with
     * the content id. An empty content id is never checked.
     */
    private fun isSupportedProduct(ticket: TicketShareSearchResponse.ShareableTicketDTO): Boolean {
        val productId = ticket.productId
        val contentId = ticket.product?.content_id ?: ""
        return r_2.Z(configRepository.supportedProductIds, productId, false, 2, null) ||
            (contentId.isNotEmpty() && r_2.Z(configRepository.supportedProductIds, contentId, false, 2, null))
    }

    /**
     * Missing ticket fields are sent as "". A response without a jwt posts walletError, while a
     * failed request posts loadError. The analytics click is logged on every successful response,
     * whether or not a jwt came back.
     */
    fun requestGoogleWalletToken(ticket: TicketShareSearchResponse.ShareableTicketDTO) {
        val endpoint = configRepository.getConfigValue("getGoogleWalletTokenUrl")
        val ticketId = ticket.ticketId ?: ""
        val ticketGroupId = ticket.ticketGroupId ?: ""
        val salt = ticket.salt ?: ""

        subscription = userFacade.redeemTicketGroup(endpoint, ticketId, ticketGroupId, salt)
            .m(Id.a_2.a())
            .h(pd.a_2.a())
            .k(sd.c_2 { rsp ->
                val bundle = Bundle()
                bundle.putString("show_code", ticket.productId)
                Analytics.logButtonClick(Analytics.ButtonType.ADD_TO_GOOGLE_WALLET, bundle)
                rsp.jwt?.let { _walletJwt.m(it) }
                if (rsp.jwt == null) {
                    _walletError.m(true)
                }
            },
                sd.c_2 { err ->
                    _loadError.m(true)
                })
    }
}
