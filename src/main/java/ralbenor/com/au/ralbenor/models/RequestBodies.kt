package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

// Request bodies of calls that no screen of this version makes; they travel as JSON objects.

@Keep
class ExchangeTicketBodyV2

@Keep
class InVenueExchangeTicketBody

@Keep
class MFAGenerateCodeRequest

@Keep
class MFAConfirmCodeRequest

@Keep
class PaymentMethodBody

@Keep
class ProcessPaymentBody

@Keep
class ProcessPaymentRedirectBody

/** The refund of one ticket, sent by the tickets tab. */
@Keep
data class ProcessRefundBody(val ticketId: String)

@Keep
class CreateBasketRequest

@Keep
class PurchaseBasketRequest
