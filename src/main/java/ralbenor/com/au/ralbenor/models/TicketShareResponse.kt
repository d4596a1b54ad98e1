package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep
import ralbenor.com.au.ralbenor.models.ui.UserTickets

/** The user's tickets with their share state (UserFacade.fetchShareResponse). */
@Keep
class TicketShareResponse(
    val tickets: List<UserTickets.TicketDetails> = emptyList(),
    val orders: List<UserTickets.OrderDetails> = emptyList()
)

/** The tickets shared with the user (UserFacade.fetchSharedTickets). */
@Keep
class TicketShareSearchResponse
