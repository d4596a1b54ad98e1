package ralbenor.com.au.ralbenor.ui.tickets.screen

import ralbenor.com.au.ralbenor.ui.tickets.share.ShareAction

/** The texts of one share action's confirmation, and the action it confirms. */
data class TicketShareActionConfiguration(
    val actionTitle: String,
    val actionMessage: String,
    val actionButtonTitle: String,
    val btnPositiveText: String,
    val btnNegativeText: String,
    val action: ShareAction
)
