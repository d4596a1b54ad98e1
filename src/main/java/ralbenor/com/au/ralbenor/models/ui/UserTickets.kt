/*
 * Models the tickets and orders of a share answer and derives each ticket's state from three
 * inputs: the status string, the optional shareStatus and the optional customerDetails. The
 * is-methods combine these as tests, and shareDisplayStatus turns the same tests into one
 * TicketShareDisplayStatus for the screens. A ticket that is in a share in either direction is
 * never reported as shareable or refundable, whatever its own flags say.
 */
package ralbenor.com.au.ralbenor.models.ui

import androidx.annotation.Keep

/**
 * The signed-in user's tickets as the tickets address sends them (UserFacade.fetchShareResponse).
 * A ticket's state is read through its methods; a ticket received from someone carries that
 * person in customerDetails, a ticket the user shared carries the other party in its shareStatus.
 */
object UserTickets {

    /**
     * The private fields are read only through the accessor and is-methods below. status defaults
     * to ACTIVE, which none of the is-methods tests, so a ticket sent without a status reads as
     * none of returned, unavailable or awaiting delivery.
     */
    @Keep
    data class TicketDetails(
        val id: String = "",
        val orderId: String = "",
        val date: String = "",
        val name: String? = null,
        val showBadge: Boolean = false,
        val showLabel: Boolean? = null,
        val productDetails: ProductDetails? = null,
        /** The share's secret, sent with a transfer into the user's account. */
        val salt: String? = null,
        /** ACTIVE, RETURNED, UNAVAILABLE or AWAITING_DELIVERY. */
        private val status: String = ACTIVE,
        private val seatDetails: SeatDetails? = null,
        private val returnDate: String? = null,
        private val refundable: Boolean = false,
        private val collectable: Boolean? = null,
        private val shareable: Boolean = false,
        private val restricted: Boolean = false,
        private val actionsHidden: Boolean = false,
        private val walletIneligible: Boolean = false,
        private val shareStatus: ShareStatus? = null,
        private val customerDetails: CustomerDetails? = null
    ) {
        fun seatDetails() = seatDetails
        fun returnDate() = returnDate
        fun shareStatus() = shareStatus
        fun customerDetails() = customerDetails
        fun isCollectable() = collectable
        fun isRestricted() = restricted
        fun isActionsHidden() = actionsHidden
        fun isWalletIneligible() = walletIneligible
        /**
         * These are exact, case-sensitive comparisons with the constants below, so any other
         * status string answers false to all three.
         */
        fun isReturned() = status == RETURNED
        fun isUnavailable() = status == UNAVAILABLE
        fun isAwaitingDelivery() = status == AWAITING_DELIVERY
        /**
         * A null shareStatus makes the ?. call yield null, which never equals ACCEPTED, so a
         * ticket with no share is neither received nor shared.
         */
        fun isReceived() = customerDetails != null && shareStatus?.status == ACCEPTED
        fun isShared() = customerDetails == null && shareStatus?.status == ACCEPTED
        fun isTransferring() = customerDetails == null && shareStatus?.status == REQUESTED
        /**
         * Both flags also need the ticket to be in no share either way: shareable=true with
         * shareStatus REQUESTED gives false here.
         */
        fun isShareable() = shareable && shareStatus == null && customerDetails == null
        fun isRefundable() = refundable && shareStatus == null && customerDetails == null

        /**
         * The cases are tried in order and the first match wins; the holder cases come first
         * because only they need customerDetails. For example, customerDetails set with ACCEPTED
         * gives HOLDER_ACCEPTED, and no customerDetails with REQUESTED gives OWNER_REQUESTED.
         * customerDetails set with shareStatus null fails every case, including isShareable, and
         * gives NOT_SHAREABLE.
         */
        fun shareDisplayStatus() = when {
            customerDetails != null && shareStatus?.status == ACCEPTED -> TicketShareDisplayStatus.TICKET_SHARE_HOLDER_ACCEPTED
            customerDetails != null && shareStatus?.status == REQUESTED -> TicketShareDisplayStatus.TICKET_SHARE_HOLDER_REQUESTED
            isTransferring() -> TicketShareDisplayStatus.TICKET_SHARE_OWNER_REQUESTED
            isShared() -> TicketShareDisplayStatus.TICKET_SHARE_OWNER_ACCEPTED
            isShareable() -> TicketShareDisplayStatus.TICKET_SHAREABLE
            else -> TicketShareDisplayStatus.TICKET_NOT_SHAREABLE
        }
    }

    @Keep
    data class ProductDetails(
        val title: String? = null,
        val subtitle: String? = null,
        val description: String? = null,
        val imageUrl: String? = null,
        val eventUrl: String = ""
    )

    @Keep
    data class SeatDetails(
        private val priceType: String? = null,
        private val section: String? = null,
        private val priceCategory: String? = null,
        private val row: String? = null,
        private val seat: String? = null
    ) {
        fun priceType() = priceType
        fun section() = section
        fun priceCategory() = priceCategory
        fun row() = row
        fun seat() = seat
    }

    /** REQUESTED until the holder takes the ticket, then ACCEPTED. */
    @Keep
    data class ShareStatus(
        val status: String = REQUESTED,
        private val customerDetails: CustomerDetails? = null
    ) {
        fun customerDetails() = customerDetails
    }

    @Keep
    data class CustomerDetails(
        private val contact: String? = null,
        private val firstName: String? = null,
        private val lastName: String? = null,
        private val email: String? = null
    ) {
        fun contact() = contact
        fun firstName() = firstName
        fun lastName() = lastName
        /** A share to a phone number has no e-mail address: the number stands in. */
        fun email() = email ?: contact
    }

    @Keep
    data class OrderDetails(
        val orderId: String = "",
        val cancelled: Boolean = false,
        val cancellationNoticeHidden: Boolean = false,
        val cancelledEventProductIds: String = "",
        val hasTicketsToAdd: Boolean = false,
        val addTicketsAllowed: Boolean = false
    )

    /**
     * These are matched by exact string equality against the backend's status and
     * shareStatus.status; ShareStatus defaults to REQUESTED and TicketDetails to ACTIVE.
     */
    const val ACTIVE = "ACTIVE"
    const val RETURNED = "RETURNED"
    const val UNAVAILABLE = "UNAVAILABLE"
    const val AWAITING_DELIVERY = "AWAITING_DELIVERY"
    const val REQUESTED = "REQUESTED"
    const val ACCEPTED = "ACCEPTED"
}
