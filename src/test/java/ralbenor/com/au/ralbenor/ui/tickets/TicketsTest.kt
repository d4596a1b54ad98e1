/*
 * Signs Jane in through the app's user facade, opens the tickets tab, and checks the rows,
 * sharing, cancelling a share and TicketView's states. Rows are TicketView instances found by seat
 * number. The share and confirm dialogs are Compose, driven through semantics actions: SetText
 * fills the contact field and OnClick presses a labelled button. Because the backend persists for
 * the whole class, each flow test works on its own seat so that changes don't collide: 13 is
 * shared, 12 gets an invalid contact, 15 has its share cancelled and 14 is only read. The last
 * test builds TicketViews directly with recording listeners and needs no backend.
 */
package ralbenor.com.au.ralbenor.ui.tickets

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.models.ui.UserTickets
import ralbenor.com.au.ralbenor.models.ui.UserTickets.CustomerDetails
import ralbenor.com.au.ralbenor.models.ui.UserTickets.ShareStatus
import ralbenor.com.au.ralbenor.paths
import ralbenor.com.au.ralbenor.start.AppDriver
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.ui.widgets.TicketView
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class TicketsTest {
    companion object {
        // The tests touch different tickets.
        private val backend = Backend()

        @BeforeClass @JvmStatic
        fun start() = backend.start()

        @AfterClass @JvmStatic
        fun stop() = backend.stop()
    }

    @Before
    fun setUp() = AppDriver.setupProviders()

    /** Home signed in as Jane, on the tickets tab once her tickets show. */
    private fun signedIn(): Pair<HomeActivity, TicketsFragmentV2> {
        val home = AppDriver.follow(AppDriver.launch()) as HomeActivity
        // blockingFirst() waits for the sign-in result before the app is told the user logged in,
        // so the tab then loads with a valid session.
        home.userFacade.login("jane@example.com", "Secret123").blockingFirst()
        home.onUserLoggedIn()
        home.selectTicketsTab()
        // The tickets fragment is looked up by its class name as its tag.
        val tab = home.supportFragmentManager.findFragmentByTag(TicketsFragmentV2::class.java.name) as TicketsFragmentV2
        assertTrue(AppDriver.waitUntil { AppDriver.views<TicketView>(tab.requireView()).isNotEmpty() })
        return home to tab
    }

    private fun seat(tab: TicketsFragmentV2, seat: String) =
        AppDriver.views<TicketView>(tab.requireView()).first { it.findViewById<TextView>(R.id.tv_seat).text == seat }

    /**
     * isShown also needs every ancestor to be visible, and a hidden field gives null, which lets
     * tests assert that a status line is absent.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else null }

    private fun nodes(tab: TicketsFragmentV2) = AppDriver.allViews(tab.requireView()).filterIsInstance<RootForTest>()
        .flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun tap(tab: TicketsFragmentV2, text: String) {
        // The text must appear before the tap, and the assertion message names the missing label.
        assertTrue(text, AppDriver.waitUntil { nodes(tab).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } })
        nodes(tab).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        AppDriver.waitUntil { true }
    }

    private fun shareTo(tab: TicketsFragmentV2, seat: String, contact: String) {
        seat(tab, seat).findViewById<View>(R.id.ticket_share_button).performClick()
        // The dialog's contact field is found as the first node accepting SetText, so the dialog
        // must hold exactly one editable field for this to pick the right one.
        assertTrue(AppDriver.waitUntil { nodes(tab).any { it.config.getOrNull(SemanticsActions.SetText) != null } })
        nodes(tab).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(contact))
        tap(tab, "Continue")
    }

    @Test
    fun aSignedInUserSeesTheirOrdersAndTheTicketsSharedWithThem() {
        val (_, tab) = signedIn()
        val rows = (tab.requireView().let { AppDriver.views<RecyclerView>(it).first() }.adapter as TicketsAdapter).events
        // These pairs give each order's title and ticket count in adapter order, for example four
        // Hamilton tickets in the first row.
        assertEquals(listOf("Hamilton" to 4, "Comedy Gala" to 1, "Rock the Park" to 1, "Swan Lake" to 1),
            rows.map { it.tickets.first().productDetails!!.title to it.tickets.size })
        assertTrue(rows[1].isCancelled)
        assertEquals("Shared with Sam Taylor", text(seat(tab, "14"), R.id.ticket_share_status))

        // A row bound again to an order whose first ticket has no product details keeps nothing of the last one.
        val adapter = TicketsAdapter(listOf(rows[0], rows[3].copy(tickets = rows[3].tickets.map { it.copy(productDetails = null) })), false, tab, null)
        val holder = adapter.onCreateViewHolder(AppDriver.views<RecyclerView>(tab.requireView()).first(), adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        // The same holder is bound to row 0 and then row 1, so any ticket views or title that row
        // 0's bind left behind would show up here.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(0, holder.itemView.findViewById<ViewGroup>(R.id.ticketsContainer).childCount)
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.carouselItemTitle).text.toString())
    }

    @Test
    fun sharingToAValidEmailShowsTheTicketAsSharedAfterARefresh() {
        val (_, tab) = signedIn()
        shareTo(tab, "13", "friend@example.com")
        assertTrue(AppDriver.waitUntil { text(seat(tab, "13"), R.id.ticket_share_status) == "Transferring to friend@example.com" })
        // A share that is still pending turns the action into a cancel, rather than the recall
        // that an accepted share shows.
        assertEquals("Cancel transfer", text(seat(tab, "13"), R.id.ticket_action_button))
    }

    @Test
    fun anInvalidContactIsRefusedBeforeAnyRequest() {
        val (home, tab) = signedIn()
        backend.paths()
        shareTo(tab, "12", "friend at example")
        assertTrue(AppDriver.waitUntil { "Enter a valid e-mail address or mobile number." in AppDriver.texts(home.window.decorView) })
        // Only the paths() result read after the share attempt is checked; no /tickets/share/
        // request may appear in it, since the contact is refused on the device.
        assertFalse(backend.paths().any { it!!.startsWith("/tickets/share/") })
    }

    @Test
    fun cancellingAShareReturnsTheTicket() {
        val (_, tab) = signedIn()
        seat(tab, "15").findViewById<View>(R.id.ticket_action_button).performClick()
        tap(tab, "Confirm")
        // Cancelling makes the share button come back and hides the status line, which text()
        // reports as null.
        assertTrue(AppDriver.waitUntil { seat(tab, "15").findViewById<View>(R.id.ticket_share_button).isShown })
        assertEquals(null, text(seat(tab, "15"), R.id.ticket_share_status))
    }

    @Test
    fun aTicketViewShowsEachStateWithItsActions() {
        val clicks = mutableListOf<String>()
        fun view(ticket: UserTickets.TicketDetails) = TicketView(ApplicationProvider.getApplicationContext()).apply {
            // Each listener only records its label, so the final clicks list shows which handler
            // each button was wired to.
            val on = { name: String -> View.OnClickListener { clicks += name } }
            setView(ticket, on("view"), on("delivery"), on("share"), on("recall"), on("return"), on("refund"), on("cancel"),
                on("history"), on("wallet"), false)
        }
        // Unlike text() above, this checks only the view's own visibility, because a standalone
        // TicketView has no parent window.
        fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE
        val jane = CustomerDetails("jane@example.com", "Jane", "Citizen", "jane@example.com")
        val sam = CustomerDetails("sam@example.com", "Sam", "Taylor", "sam@example.com")

        val returned = view(UserTickets.TicketDetails(status = UserTickets.RETURNED, returnDate = "2 Jun 2025", refundable = true))
        assertEquals("Returned on 2 Jun 2025", returned.findViewById<TextView>(R.id.return_ticket_date_text_view).text.toString())
        // A returned ticket hides the refund and view buttons even though refundable is true.
        assertFalse(shown(returned, R.id.ticket_refund_button) || shown(returned, R.id.ticket_view_button))

        val shared = view(UserTickets.TicketDetails(shareStatus = ShareStatus(UserTickets.ACCEPTED, sam)))
        assertEquals("Shared with Sam Taylor", shared.findViewById<TextView>(R.id.ticket_share_status).text.toString())
        // An accepted share sent to Sam wires the action button to "recall", the first entry
        // expected in clicks.
        shared.findViewById<TextView>(R.id.ticket_action_button).apply { assertEquals("Recall transfer", text.toString()) }.performClick()

        val transferring = view(UserTickets.TicketDetails(shareStatus = ShareStatus(UserTickets.REQUESTED, sam)))
        assertEquals("Transferring to sam@example.com", transferring.findViewById<TextView>(R.id.ticket_share_status).text.toString())
        // A requested share wires the same action button to "cancel", the second entry.
        transferring.findViewById<View>(R.id.ticket_action_button).performClick()

        val received = view(UserTickets.TicketDetails(shareStatus = ShareStatus(UserTickets.ACCEPTED), customerDetails = jane))
        // With no recipient and Jane as the customer, the ticket reads as received from her and
        // can't be shared on.
        assertEquals("Received from Jane Citizen", received.findViewById<TextView>(R.id.ticket_share_status).text.toString())
        assertFalse(shown(received, R.id.ticket_share_button))
        received.findViewById<View>(R.id.ticket_return_button).performClick()

        val restricted = view(UserTickets.TicketDetails(status = UserTickets.AWAITING_DELIVERY, collectable = false, restricted = true))
        assertTrue(shown(restricted, R.id.ticket_restricted_text) && !shown(restricted, R.id.ticket_delivery_status_button))
        // Three clicks in three different states reached three different handlers, in the order
        // they were made.
        assertEquals(listOf("recall", "cancel", "return"), clicks)
    }
}
