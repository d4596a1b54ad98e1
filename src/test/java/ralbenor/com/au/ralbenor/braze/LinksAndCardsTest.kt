/*
 * Robolectric tests of deep links and Braze content cards through the real app. Each link goes in
 * through the launcher activity, and AppDriver follows the splash to HomeActivity and waits for
 * the dashboard tab to load. The test then checks the selected bottom tab, the dashboard page or
 * the screen that opened. The card test feeds cards straight to HomeActivity's content-card
 * manager, then checks where they show and that a tap routes the card's link. One Backend serves
 * the whole class, and providers are set up before each test.
 */
package ralbenor.com.au.ralbenor.braze

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braze.enums.CardKey
import com.braze.enums.Channel
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.models.cards.CaptionedImageCard
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.start.AppDriver
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.ui.tickets.TicketsFragmentV2
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class LinksAndCardsTest {

    companion object {
        private val backend = Backend()

        @BeforeClass @JvmStatic fun start() = backend.start()

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    /**
     * The Firebase and androidx startup providers must run before any activity launches, as they
     * would on a device.
     */
    @Before
    fun setUp() = AppDriver.setupProviders()

    /**
     * Launches with the link, or with no data for null, and returns the home screen once its tab
     * has content. The cast fails if the splash hands over to anything else.
     */
    private fun open(link: String?): HomeActivity {
        val home = AppDriver.follow(AppDriver.launch(link?.let(Uri::parse))) as HomeActivity
        AppDriver.waitUntil { AppDriver.tabLoaded(home) }
        return home
    }

    /**
     * The bottom navigation's selected item id, compared against the R.id.navigation_* values.
     */
    private fun tab(home: HomeActivity) = home.bottomNav()!!.selectedItemId

    /**
     * The dashboard pager's current page index.
     */
    private fun page(home: HomeActivity) = AppDriver.dashboard(home).binding.viewPagerMainLayout.currentItem

    @Test
    fun eachKindOfLinkLandsOnItsTabOrScreen() {
        // A show link opens one more activity, so it is followed a second time. The extra carries
        // the show URL built from the sh parameter alone, without c.
        val show = AppDriver.follow(open("ralbenor://event?sh=hamilton&c=1"))!!
        assertEquals("https://gateway.example/shows?sh=hamilton", show.intent.getStringExtra("ShowDetailsUrl"))
        assertTrue(AppDriver.waitUntil { "Lyric Theatre, Sydney" in AppDriver.texts(show.window.decorView) })

        // The search link opens the search fragment with q placed in the search field.
        val search = open("ralbenor://search?q=rock&p=2")
        assertTrue(AppDriver.waitUntil { AppDriver.searchFragment(search)?.isVisible == true })
        assertEquals("rock", AppDriver.dashboard(search).binding.searchEditText.text.toString())

        assertEquals(R.id.navigation_tickets, tab(open("ralbenor://ticket")))
        // A web order link on the tickets host lands on the tickets tab, just like the
        // custom-scheme ticket link.
        assertEquals(R.id.navigation_tickets, tab(open("https://www.tickets.gateway.example/order?id=7")))
        val upcoming = open("ralbenor://upcoming")
        assertTrue(AppDriver.waitUntil { page(upcoming) == 2 })

        // Other web links keep the home tab and are handed to the system as ACTION_VIEW. Comparing
        // the toUri(0) forms checks the action and the data together.
        val web = open("https://gateway.example/about")
        assertEquals(R.id.navigation_home, tab(web))
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://gateway.example/about")).toUri(0),
            shadowOf(web).nextStartedActivity.toUri(0))

        // Braze's own links reach the same handler.
        BrazeDeeplinkHandler.getInstance().gotoUri(web, UriAction(Uri.parse("ralbenor://profile"), null, false, Channel.PUSH))
        // Braze's handler changes the tab only after the main loop runs, so the check waits.
        assertTrue(AppDriver.waitUntil { tab(web) == R.id.navigation_user })

        // A ticket-sharing accept link is kept for signing in.
        val accept = open("https://tickets.gateway.example/MobileTicketLink.aspx?t=1&action=accept")
        // The accept link lands on the tickets tab and shows the sign-in prompt, which is found by
        // view id and text.
        assertEquals(R.id.navigation_tickets, tab(accept))
        assertTrue(AppDriver.views<TextView>(accept.window.decorView).any { it.id == R.id.d && it.text.toString() == "Sign in and accept tickets" })

        // An in-venue link has no screen in this version: it lands on home once, and nothing opens in the browser.
        val splash = AppDriver.launch(Uri.parse("ralbenor://invenue?code=7"))
        val inVenue = AppDriver.follow(splash) as HomeActivity
        // The splash must finish after handing over, and neither activity may start anything
        // further.
        assertTrue(AppDriver.waitUntil { AppDriver.tabLoaded(inVenue) } && splash.isFinishing)
        assertEquals(null, shadowOf(splash).nextStartedActivity ?: shadowOf(inVenue).nextStartedActivity)
    }

    /**
     * Builds a Braze captioned-image card from JSON. The id and title both derive from the
     * placement, and the extras carry the placement under content and the order under position.
     */
    private fun card(placement: String, link: String, position: String = "0") = CaptionedImageCard(JSONObject(
        """{"id": "$placement", "tp": "captioned_image", "ca": 0, "ea": -1, "tt": "Card for $placement", "ds": "", "i": "",
           "u": "$link", "dm": "", "ar": 1, "e": {"content": "$placement", "position": "$position"}}"""
    ), CardKey.Provider(true))

    /** The list's content card: its row and title. */
    private fun cardIn(list: RecyclerView) = AppDriver.views<TextView>(list).firstOrNull { it.id == R.id.contentCardTitle }
        ?.let { list.getChildAdapterPosition(list.findContainingItemView(it)!!) to it.text.toString() }

    @Test
    fun cardsShowInTheirPlacesListAndATapRoutesTheirLink() {
        // Opened without a link, the home screen stays on its first tab.
        val home = open(null)
        val featured = card("featured", "ralbenor://upcoming")
        home.brazeContentCardManager.onCardsUpdated(ContentCardsUpdatedEvent(
            listOf(featured, card("tickets", "ralbenor://profile", position = "")), "user", 0, false))

        // Only the first tab (featured) of the three shows it, at its position (first, before the groups).
        val tabLists = { AppDriver.views<RecyclerView>(AppDriver.dashboard(home).binding.viewPagerMainLayout).filter { cardIn(it) != null } }
        // Pager pages render asynchronously, so this waits until some list shows a card title.
        assertTrue(AppDriver.waitUntil { tabLists().isNotEmpty() })
        // single() also checks that no other tab's list shows the featured card.
        assertEquals(0 to "Card for featured", cardIn(tabLists().single()))
        // Tapping the container must mark the card clicked and route its link to page 2.
        AppDriver.views<View>(tabLists().single()).first { it.id == R.id.contentCardContainer }.performClick()
        assertTrue(featured.isClicked)
        assertTrue(AppDriver.waitUntil { page(home) == 2 })

        // Signing in through the app's own facade lets the tickets tab load, which is where the
        // second card is placed.
        home.userFacade.login("jane@example.com", "Secret123").blockingFirst()
        home.onUserLoggedIn()
        home.selectTicketsTab()
        // A blank position counts as the first.
        val tickets = home.supportFragmentManager.findFragmentByTag(TicketsFragmentV2::class.java.name) as TicketsFragmentV2
        // The card with a blank position appears in row 0 of the tickets list.
        assertTrue(AppDriver.waitUntil { cardIn(AppDriver.views<RecyclerView>(tickets.requireView()).first()) == (0 to "Card for tickets") })
    }
}
