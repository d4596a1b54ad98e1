package ralbenor.com.au.ralbenor.ui.tickets

import ralbenor.com.au.ralbenor.braze.ContentCardItem
import ralbenor.com.au.ralbenor.models.ui.UserTickets

/** One row of the tickets list: an order's tickets, or a content card. */
data class UserOrderedTicket(
    val contentCard: ContentCardItem? = null,
    val tickets: List<UserTickets.TicketDetails> = emptyList(),
    val isCancelled: Boolean = false,
    val isCancellationNoticeHidden: Boolean = false,
    val orderCancelledEventProductIds: String = "",
    val hasTicketsToAdd: Boolean = false,
    val isAddTicketsEnabled: Boolean = false,
    val isAddTicketsAllowed: Boolean = false
)
