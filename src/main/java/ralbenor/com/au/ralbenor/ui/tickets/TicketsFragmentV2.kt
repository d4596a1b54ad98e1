/*
 * Builds the tickets tab as a RecyclerView of order rows with a Compose layer on top for the
 * manage and share screens. refresh fetches the share response, and show groups its tickets by
 * order and adds content cards. Adapter callbacks open the manage screen by setting managedTicket.
 * The manage buttons lead to sharing, accepting, refund or the event page, and every ticket call
 * that completes reloads through refresh, which also closes both screens. Compose state fields
 * drive the overlay, while list, tickets and response hold what was last loaded.
 */
package ralbenor.com.au.ralbenor.ui.tickets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.braze.BrazeContentCardManager
import ralbenor.com.au.ralbenor.braze.ContentCardPlacement
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.models.ProcessRefundBody
import ralbenor.com.au.ralbenor.models.TicketShareResponse
import ralbenor.com.au.ralbenor.models.ui.TicketShareDisplayStatus
import ralbenor.com.au.ralbenor.models.ui.UserTickets
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.ui.home.BaseFragment
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.ui.tickets.screen.ManageTicketScreen
import ralbenor.com.au.ralbenor.ui.tickets.screen.TicketShareScreen
import ralbenor.com.au.ralbenor.ui.tickets.share.ShareAction
import ralbenor.com.au.ralbenor.ui.tickets.share.isValidPhoneNumber
import ralbenor.com.au.ralbenor.ui.tickets.share.isValidPhoneOrEmail
import ralbenor.com.au.ralbenor.ui.tickets.state.TicketShareUIState
import ralbenor.com.au.ralbenor.ui.widgets.EventSelected

/**
 * The signed-in user's tickets tab: their orders, and over them the screens that manage and share
 * one ticket. Every ticket call goes to the address the config holds under "ticketsUrl".
 */
@AndroidEntryPoint(BaseFragment::class)
class TicketsFragmentV2 : Hilt_TicketsFragmentV2(), TicketsAdapter.TicketsAdapterActionsListener {

    /**
     * Hilt sets these fields during attach, so they are ready before onCreateView.
     */
    @Inject
    lateinit var userFacade: UserFacade

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var brazeContentCardManager: BrazeContentCardManager

    /**
     * Null outside the view's lifetime. refresh checks it and returns early, and show writes the
     * adapter through a safe call.
     */
    private var list: RecyclerView? = null
    /**
     * Holds every running ticket request. clear() in onDestroyView disposes them but leaves the
     * container usable for the next view.
     */
    private val requests = CompositeDisposable()
    /**
     * The last loaded tickets, searched by onEventUrl for an event title.
     */
    private var tickets: List<UserTickets.TicketDetails> = emptyList()
    /**
     * The last response, shown again when the content cards change.
     */
    private var response: TicketShareResponse? = null
    /**
     * The share action last posted, kept so the retry callback can repeat it.
     */
    private var shareAction: ShareAction? = null

    /**
     * Compose state: setting these recomposes the overlay, and a non-null ticket shows its screen.
     */
    private var managedTicket by mutableStateOf<UserTickets.TicketDetails?>(null)
    private var sharedTicket by mutableStateOf<UserTickets.TicketDetails?>(null)
    /**
     * Loading, error and dialog flags of the share screen, together with the contact entered and
     * the callbacks bound to one ticket.
     */
    private var shareState by mutableStateOf(TicketShareUIState())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Built in code with a vertical LinearLayoutManager; no layout file is inflated.
        list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        return FrameLayout(context).apply {
            addView(list)
            // Added after the list, so the FrameLayout draws the Compose overlay above it.
            addView(ComposeView(context).apply { setContent { TicketScreens() } })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onCreateView has already set list, so refresh does not return early here.
        refresh()
        // New content cards show in the list of the tickets already loaded.
        brazeContentCardManager.cards.observe(viewLifecycleOwner) { if (list?.adapter != null) response?.let(::show) }
    }

    override fun onDestroyView() {
        // Disposing here stops results from arriving once the view, and list with it, are gone.
        requests.clear()
        list = null
        super.onDestroyView()
    }

    /** Loads the signed-in user's tickets again; signed out, the list is emptied. */
    fun refresh() {
        // Does nothing before onCreateView or after onDestroyView.
        val list = list ?: return
        // Any open manage or share screen closes, since the tickets it shows may change.
        managedTicket = null
        closeShare()
        // Signed out, the adapter is removed and no request is made.
        if (!userFacade.isLoggedIn()) {
            list.adapter = null
            return
        }
        // An error goes to the hosting activity's error display, and the list keeps whatever it
        // showed before.
        requests.add(
            userFacade.fetchShareResponse(ticketsUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::show) { ralbenorActivity?.showError(it) }
        )
    }

    /** One row per order, in the order the tickets came. */
    private fun show(response: TicketShareResponse) {
        // Saved so that a content-card change can rebuild the rows from it.
        this.response = response
        tickets = response.tickets
        // Only the exact string "true" enables adding tickets.
        val addTicketsEnabled = configRepository.getConfigValue("addTicketsEnabled") == "true"
        // groupBy keeps the order in which orderIds first appear, and each order's tickets keep
        // their order. Tickets of orders A, B, A give row A with two tickets, then row B.
        val events = response.tickets.groupBy { it.orderId }.map { (orderId, orderTickets) ->
            val order = response.orders.firstOrNull { it.orderId == orderId } ?: UserTickets.OrderDetails(orderId)
            UserOrderedTicket(
                tickets = orderTickets,
                isCancelled = order.cancelled,
                isCancellationNoticeHidden = order.cancellationNoticeHidden,
                orderCancelledEventProductIds = order.cancelledEventProductIds,
                hasTicketsToAdd = order.hasTicketsToAdd,
                isAddTicketsEnabled = addTicketsEnabled,
                isAddTicketsAllowed = order.addTicketsAllowed
            )
        }
        // The TICKETS placement's cards go to withCards together with the order rows, and each
        // card is wrapped as a card-only UserOrderedTicket.
        val rows = brazeContentCardManager.withCards(ContentCardPlacement.TICKETS, events) { UserOrderedTicket(contentCard = it) }
        // Google Wallet is not available in this version.
        list?.adapter = TicketsAdapter(rows, isGoogleWalletAvailable = false, callback = this) { card ->
            (activity as? HomeActivity)?.handleContentCard(card)
        }
    }

    /**
     * ManageTicketScreen is always composed and toggled by visible. The share screen is composed
     * only while sharedTicket is set.
     */
    @Composable
    private fun TicketScreens() {
        // Read once into a local, so the buttons and the click callback use the same ticket that
        // was drawn.
        val managed = managedTicket
        ManageTicketScreen(
            visible = managed != null,
            managedTicketButtons = managed?.let(::buttonsFor).orEmpty(),
            ticketShareStatus = managed?.shareDisplayStatus() ?: TicketShareDisplayStatus.TICKET_NOT_SHAREABLE,
            isEnabled = true,
            modifier = Modifier.fillMaxSize(),
            onButtonClick = { button, _ -> managed?.let { onManageButton(it, button) } },
            onDismissClick = { managedTicket = null }
        )
        // The share screen gets the current shareState; its continue action validates and sends
        // the contact typed.
        sharedTicket?.let { ticket ->
            TicketShareScreen(
                state = shareState,
                ticketDetails = ticket,
                ticketShareStatus = ticket.shareDisplayStatus(),
                seatDetails = ticket.seatDetails() ?: UserTickets.SeatDetails(),
                isDarkTheme = isSystemInDarkTheme(),
                onTicketShareContinueClick = { share(ticket, it) }
            )
        }
    }

    /**
     * The order is fixed: share, accept, refund, view event. Share and accept exclude each other:
     * a holder-requested status gives only accept, and a not-shareable one gives neither. A
     * shareable, refundable ticket with an event URL gets share, refund and view event.
     */
    private fun buttonsFor(ticket: UserTickets.TicketDetails): List<ManageTicketButtonType> {
        val status = ticket.shareDisplayStatus()
        return listOfNotNull(
            ManageTicketButtonType.SHARE_TICKET.takeIf {
                status != TicketShareDisplayStatus.TICKET_NOT_SHAREABLE && status != TicketShareDisplayStatus.TICKET_SHARE_HOLDER_REQUESTED
            },
            ManageTicketButtonType.TRANSFER_TICKET.takeIf { status == TicketShareDisplayStatus.TICKET_SHARE_HOLDER_REQUESTED },
            ManageTicketButtonType.REFUND_TICKET.takeIf { ticket.isRefundable() },
            ManageTicketButtonType.VIEW_EVENT.takeIf { !ticket.productDetails?.eventUrl.isNullOrEmpty() }
        )
    }

    /**
     * The manage screen closes before the chosen action runs.
     */
    private fun onManageButton(ticket: UserTickets.TicketDetails, button: ManageTicketButtonType) {
        managedTicket = null
        when (button) {
            ManageTicketButtonType.SHARE_TICKET -> openShare(ticket)
            // Accepting posts the ticket id and salt to ticketsUrl plus the transfer path; a null
            // salt is sent as an empty string.
            ManageTicketButtonType.TRANSFER_TICKET ->
                request(userFacade.transferTicket(ticketsUrl() + TRANSFER_PATH, ticket.id, ticket.salt.orEmpty()))
            ManageTicketButtonType.REFUND_TICKET -> onTicketRefund(ticket)
            // The !! relies on buttonsFor offering VIEW_EVENT only when productDetails is present
            // and its eventUrl is non-empty.
            ManageTicketButtonType.VIEW_EVENT -> onEventUrl(ticket.productDetails!!.eventUrl)
        }
    }

    /** A ticket not yet shared asks for a contact; a shared one asks to confirm its share action. */
    private fun openShare(ticket: UserTickets.TicketDetails) {
        val status = ticket.shareDisplayStatus()
        // Not-shareable and holder-requested tickets open nothing, also when this is reached from
        // the adapter.
        if (status == TicketShareDisplayStatus.TICKET_NOT_SHAREABLE || status == TicketShareDisplayStatus.TICKET_SHARE_HOLDER_REQUESTED) return
        sharedTicket = ticket
        // TICKET_SHAREABLE opens the contact input, and every other status that gets this far
        // opens the action dialog. The callbacks capture this ticket, so retries act on it.
        shareState = TicketShareUIState(
            showShareInputDialog = status == TicketShareDisplayStatus.TICKET_SHAREABLE,
            showShareActionDialog = status != TicketShareDisplayStatus.TICKET_SHAREABLE,
            onShareInputDismiss = ::closeShare,
            onShareRequestRetry = { share(ticket, shareState.providedContact.orEmpty()) },
            onShareRequestErrorDismiss = { shareState = shareState.copy(isShareRequestError = false) },
            onShareActionDialogDismiss = ::closeShare,
            onShareActionRetry = { shareAction?.let { postShareAction(ticket, it) } },
            onShareActionErrorDismiss = { shareState = shareState.copy(isShareActionError = false) },
            onShareActionConfirm = { postShareAction(ticket, it) }
        )
    }

    /**
     * Resets the whole share state, dropping the loading and error flags and the entered contact.
     */
    private fun closeShare() {
        sharedTicket = null
        shareState = TicketShareUIState()
    }

    /** A contact that is neither a phone number nor an e-mail address is refused before any request. */
    private fun share(ticket: UserTickets.TicketDetails, contact: String) {
        // Stored before validation, so a retry sends the last contact typed even if it was
        // refused.
        shareState = shareState.copy(providedContact = contact)
        // An invalid contact only shows an error through the activity; no request is made and the
        // flags stay unchanged.
        if (!isValidPhoneOrEmail(configRepository, contact)) {
            ralbenorActivity?.showError(IllegalArgumentException(getString(R.string.ticket_share_invalid_contact)))
            return
        }
        shareState = shareState.copy(isShareRequestLoading = true, isShareRequestError = false)
        // Success runs refresh, which also closes the share screen. Failure clears loading and
        // raises the error flag, so the screen stays open for a retry.
        request(userFacade.shareTicket(ticketsUrl() + SHARE_PATH, ticket.id, contact, shareType(contact))) {
            shareState = shareState.copy(isShareRequestLoading = false, isShareRequestError = true)
        }
    }

    /** Cancel, recall and give back name the other party of the share as its contact. */
    private fun postShareAction(ticket: UserTickets.TicketDetails, action: ShareAction) {
        // Remembered for onShareActionRetry.
        shareAction = action
        shareState = shareState.copy(isShareActionLoading = true, isShareActionError = false)
        // The share status's customer is preferred over the ticket's own. Contact is tried before
        // email, and with neither an empty contact is sent.
        val party = ticket.shareStatus()?.customerDetails() ?: ticket.customerDetails()
        val contact = party?.contact() ?: party?.email() ?: ""
        // action.action is appended to ticketsUrl as the endpoint path.
        request(userFacade.shareTicket(ticketsUrl() + action.action, ticket.id, contact, shareType(contact))) {
            shareState = shareState.copy(isShareActionLoading = false, isShareActionError = true)
        }
    }

    /**
     * A contact that passes the phone check is typed "phone". Everything else, including a contact
     * that fails both checks in postShareAction, is typed "email".
     */
    private fun shareType(contact: String) = if (isValidPhoneNumber(configRepository, contact)) "phone" else "email"

    /** Runs a ticket call; when it is done, the tickets load again. */
    private fun request(call: Completable, onError: (Throwable) -> Unit = { ralbenorActivity?.showError(it) }) {
        // The default onError shows the error, while the share calls pass their own to flag the
        // share screen instead. On completion refresh runs, reloading the tickets and closing any
        // open manage or share screen.
        requests.add(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::refresh, onError)
        )
    }

    /**
     * Read from config on each call, so every request uses the current value.
     */
    private fun ticketsUrl() = configRepository.getConfigValue("ticketsUrl")

    /**
     * Switches tabs only when hosted in HomeActivity; in any other host nothing happens.
     */
    private fun showHome() {
        (activity as? HomeActivity)?.selectHomeTab()
    }

    /**
     * Info, details and report all open the same manage screen for the ticket.
     */
    override fun onTicketInfo(ticket: UserTickets.TicketDetails) {
        managedTicket = ticket
    }

    override fun onTicketDetails(ticket: UserTickets.TicketDetails) {
        managedTicket = ticket
    }

    override fun onTicketReport(ticket: UserTickets.TicketDetails) {
        managedTicket = ticket
    }

    /**
     * Footer, add-tickets and cancelled-order actions all switch to the home tab.
     */
    override fun onFooterAction() = showHome()

    override fun onAddTickets() = showHome()

    override fun onOrderCancelled(ticket: UserTickets.TicketDetails, orderCancelledEventProductIds: String) = showHome()

    /**
     * Goes through the same status checks as the manage screen's share button.
     */
    override fun onTicketShare(ticket: UserTickets.TicketDetails) = openShare(ticket)

    /** Recall, cancel and return are the share actions of a shared ticket. */
    override fun onTicketTransfer(ticket: UserTickets.TicketDetails) = openShare(ticket)

    /**
     * Refund posts the ticket id to ticketsUrl plus the refund path. ignoreElement drops the
     * response so request can run it as a Completable, and success reloads the tickets.
     */
    override fun onTicketRefund(ticket: UserTickets.TicketDetails) =
        request(userFacade.processRefund(ticketsUrl() + REFUND_PATH, ProcessRefundBody(ticket.id)).ignoreElement())

    /** Google Wallet is not available in this version, so its button never shows. */
    override fun onTicketAddToWallet(ticket: UserTickets.TicketDetails) = Unit

    override fun onEventUrl(eventUrl: String) {
        // The title comes from the first loaded ticket with the same event URL; with no match, an
        // empty title is passed.
        val title = tickets.firstOrNull { it.productDetails?.eventUrl == eventUrl }?.productDetails?.title
        EventSelected.openUrl(requireContext(), title.orEmpty(), url = eventUrl)
    }

    companion object {
        /**
         * Appended straight to ticketsUrl, so each path carries its own slashes.
         */
        const val SHARE_PATH = "/share/"
        const val TRANSFER_PATH = "/transfer/"
        const val REFUND_PATH = "/refund/"
    }
}
