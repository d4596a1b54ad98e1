package ralbenor.com.au.ralbenor.ui.tickets.state

import ralbenor.com.au.ralbenor.ui.tickets.share.ShareAction

/** What TicketShareScreen shows, and where its buttons lead. */
data class TicketShareUIState(
    val showShareInputDialog: Boolean = false,
    val providedContact: String? = null,
    val isShareRequestLoading: Boolean = false,
    val isShareRequestError: Boolean = false,
    val showShareActionDialog: Boolean = false,
    val isShareActionLoading: Boolean = false,
    val isShareActionError: Boolean = false,
    val onShareInputDismiss: () -> Unit = {},
    val onShareRequestRetry: () -> Unit = {},
    val onShareRequestErrorDismiss: () -> Unit = {},
    val onShareActionDialogDismiss: () -> Unit = {},
    val onShareActionRetry: () -> Unit = {},
    val onShareActionErrorDismiss: () -> Unit = {},
    val onShareActionConfirm: (ShareAction) -> Unit = {}
)
