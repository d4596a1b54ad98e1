package ralbenor.com.au.ralbenor.ui.tickets

import androidx.annotation.DrawableRes
import ralbenor.com.au.ralbenor.R

/** The buttons of the manage-ticket screen; SHARE_TICKET is drawn by its share status. */
enum class ManageTicketButtonType(val title: String, @DrawableRes val icon: Int) {
    SHARE_TICKET("Share ticket", R.drawable.ts_ic_share),
    TRANSFER_TICKET("Accept ticket", R.drawable.ic_ticket_transfer),
    REFUND_TICKET("Refund ticket", R.drawable.ic_ticket_refund),
    VIEW_EVENT("View event", R.drawable.ic_ticket_event)
}
