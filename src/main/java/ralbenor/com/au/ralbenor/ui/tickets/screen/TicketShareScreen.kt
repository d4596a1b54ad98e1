/*
 * Draws the ticket-share overlays, stacked in one centred Box and each shown or hidden by a flag
 * in TicketShareUIState. The input dialog collects a contact and passes it to
 * onTicketShareContinueClick, with a loading item and an error item covering that share request. A
 * confirm dialog then offers one follow-up action, picked by getTicketShareActionConfiguration
 * from the share status. Confirming passes that action's ShareAction to
 * state.onShareActionConfirm, with a second loading and error pair covering that call. Colours
 * come from isDarkTheme.
 */
package ralbenor.com.au.ralbenor.ui.tickets.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.darkBackgroundColor
import ralbenor.com.au.ralbenor.compose.darkPrimaryColor
import ralbenor.com.au.ralbenor.compose.lightBackgroundColor
import ralbenor.com.au.ralbenor.compose.lightPrimaryColor
import ralbenor.com.au.ralbenor.models.ui.TicketShareDisplayStatus
import ralbenor.com.au.ralbenor.models.ui.UserTickets
import ralbenor.com.au.ralbenor.ui.tickets.dialog.TicketConfirmDialog
import ralbenor.com.au.ralbenor.ui.tickets.dialog.TicketShareInputDialog
import ralbenor.com.au.ralbenor.ui.tickets.item.TicketErrorItem
import ralbenor.com.au.ralbenor.ui.tickets.item.TicketLoadingItem
import ralbenor.com.au.ralbenor.ui.tickets.share.ShareAction
import ralbenor.com.au.ralbenor.ui.tickets.state.TicketShareUIState

@Composable
fun TicketShareScreen(
    state: TicketShareUIState,
    ticketDetails: UserTickets.TicketDetails,
    ticketShareStatus: TicketShareDisplayStatus,
    seatDetails: UserTickets.SeatDetails,
    isDarkTheme: Boolean,
    onTicketShareContinueClick: (String) -> Unit
) {
    // The light or dark palette is picked once here and passed to every overlay below.
    val backgroundColor = if (isDarkTheme) darkBackgroundColor else lightBackgroundColor
    val textPrimaryColor = if (isDarkTheme) darkPrimaryColor else lightPrimaryColor
    // Buttons reuse the primary text colour, so both follow the same theme choice.
    val primaryButtonColor = if (isDarkTheme) darkPrimaryColor else lightPrimaryColor

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // The dialog stays on screen while its request runs and is blurred by 10 dp when loading
        // or failed, so the overlay drawn after it reads clearly on top.
        TicketShareInputDialog(
            visible = state.showShareInputDialog,
            providedContact = state.providedContact,
            seatDetails = seatDetails,
            modifier = if (state.isShareRequestLoading || state.isShareRequestError) Modifier.blur(
                10.dp
            ) else Modifier,
            isDarkTheme = isDarkTheme,
            onContinue = onTicketShareContinueClick,
            onDismissRequest = state.onShareInputDismiss
        )

        // Box draws later children over earlier ones, so this loader, placed after the input
        // dialog, covers it while the share request is in flight.
        TicketLoadingItem(
            shouldShow = state.isShareRequestLoading,
            loaderBackgroundColor = backgroundColor,
            message = "Processing your share request."
        )

        // Error for share request
        TicketErrorItem(
            isError = state.isShareRequestError,
            title = stringResource(id = R.string.error_sorry),
            description = stringResource(id = R.string.could_not_process),
            loaderBackgroundColor = backgroundColor,
            loaderMessageColor = textPrimaryColor,
            onTryAgainClick = state.onShareRequestRetry,
            onDismissCalled = state.onShareRequestErrorDismiss
        )


        // Ticket share action flow
        val configuration = getTicketShareActionConfiguration(ticketShareStatus, ticketDetails)

        // The configuration is built on every recomposition, even while this dialog is hidden, so
        // its text always matches the current share status.
        TicketConfirmDialog(
            visible = state.showShareActionDialog,
            modifier = if (state.isShareActionLoading || state.isShareActionError) Modifier.blur(
                10.dp
            ) else Modifier,
            title = configuration.actionTitle,
            description = configuration.actionMessage,
            iconRes = R.drawable.ic_ticket_share_confirm,
            onClickPositive = { confirmShareAction(state, configuration) },
            onClickNegative = state.onShareActionDialogDismiss,
            backgroundColor = Color.White,
            primaryButtonColor = primaryButtonColor
        )

        // The confirm step's loading text reuses actionButtonTitle, for example "Cancelling your
        // shared ticket." for a recall.
        TicketLoadingItem(
            shouldShow = state.isShareActionLoading,
            loaderBackgroundColor = backgroundColor,
            message = configuration.actionButtonTitle
        )

        // Error for share action
        TicketErrorItem(
            isError = state.isShareActionError,
            title = stringResource(id = R.string.error_sorry),
            description = stringResource(id = R.string.default_error_message),
            loaderBackgroundColor = backgroundColor,
            loaderMessageColor = textPrimaryColor,
            onTryAgainClick = state.onShareActionRetry,
            onDismissCalled = state.onShareActionErrorDismiss
        )
    }
}

/**
 * Only the ShareAction leaves the configuration here; its titles and messages are used just for
 * display.
 */
private fun confirmShareAction(
    state: TicketShareUIState,
    configuration: TicketShareActionConfiguration
) {
    state.onShareActionConfirm.invoke(configuration.action)
}

@Composable
fun getTicketShareActionConfiguration(
    ticketShareStatus: TicketShareDisplayStatus,
    ticketDetails: UserTickets.TicketDetails
): TicketShareActionConfiguration {
    return when (ticketShareStatus) {
        // A share still pending names the contact it was sent to, falling back to "-" if the share
        // status, customer details or contact is null.
        TicketShareDisplayStatus.TICKET_SHARE_OWNER_REQUESTED -> {
            TicketShareActionConfiguration(
                actionTitle = "Cancel Share",
                actionMessage = "Are you sure you want to cancel sharing this ticket with ${ticketDetails.shareStatus()?.customerDetails()?.contact() ?: "-"}?",
                actionButtonTitle = "Cancelling your pending share request.",
                btnPositiveText = stringResource(id = R.string.error_sorry),
                btnNegativeText = stringResource(id = R.string.default_error_message),
                action = ShareAction.CANCEL
            )
        }

        // An accepted share names the recipient by first and last name from the same share-status
        // chain.
        TicketShareDisplayStatus.TICKET_SHARE_OWNER_ACCEPTED -> {
            TicketShareActionConfiguration(
                actionTitle = "Cancel Share",
                actionMessage = "Are you sure you want to cancel sharing this ticket with ${ticketDetails.shareStatus()?.customerDetails()?.firstName()} ${ticketDetails.shareStatus()?.customerDetails()?.lastName()}?",
                actionButtonTitle = "Cancelling your shared ticket.",
                btnPositiveText = stringResource(id = R.string.error_sorry),
                btnNegativeText = stringResource(id = R.string.default_error_message),
                action = ShareAction.RECALL
            )
        }

        else -> {
            // This fallback covers every status not matched above, so any unlisted or future
            // status gets the return-to-purchaser action.
            TicketShareActionConfiguration(
                actionTitle = "Return to purchaser",
                actionMessage = "Are you sure you want to return this ticket to the purchaser?",
                actionButtonTitle = "Returning to purchaser",
                btnPositiveText = stringResource(id = R.string.error_sorry),
                btnNegativeText = stringResource(id = R.string.default_error_message),
                action = ShareAction.GIVE_BACK
            )
        }
    }
}
