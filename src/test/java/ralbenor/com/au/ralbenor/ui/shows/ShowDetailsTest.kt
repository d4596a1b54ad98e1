/*
 * Opens ShowDetailsActivityV2 with the same intent extras that a search result sends, then reads
 * and taps Compose content across every open window. Windows come from WindowManagerGlobal by
 * reflection, which lets the tests see a bottom sheet as a second root view. shown() polls for
 * texts in one window, which is the activity's by default. tap() searches the newest window first,
 * so while a sheet is open its buttons win over identical text behind it. The tests cover loading,
 * a failed load, sharing, changing the performance and venue, the buy link and the full
 * description.
 */
package ralbenor.com.au.ralbenor.ui.shows

import android.content.Intent
import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralbenor.com.au.ralbenor.start.AppDriver
import ralbenor.com.au.ralbenor.util.DateTimeUtils
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class ShowDetailsTest {

    companion object {
        private val backend = Backend()

        @BeforeClass @JvmStatic fun start() = backend.start()

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    @Before
    fun setUp() = AppDriver.setupProviders()

    private fun open(id: String): ShowDetailsActivityV2 {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ShowDetailsActivityV2::class.java)
            .putExtra("ShowDetailsUrl", "https://gateway.example/shows/$id")
            .putExtra("ShowTitle", "Hamilton")
        return Robolectric.buildActivity(ShowDetailsActivityV2::class.java, intent).setup().get()
    }

    /** Every window's root view: the activity's first, then any sheet. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        // toList() copies the framework's live list, so windows opened or closed later don't
        // change a list the caller already holds.
        return (views.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }

    /** The open bottom sheet's window, if any. */
    private fun sheet(): View? = windows().getOrNull(1)

    /** Compose's merged semantics nodes of one window. */
    private fun nodes(window: View?): List<SemanticsNode> = window?.let { AppDriver.allViews(it) }.orEmpty()
        .filterIsInstance<RootForTest>().flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun texts(window: View?) = nodes(window).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    private fun shown(vararg texts: String, window: () -> View? = { windows().first() }) =
        assertTrue(texts.joinToString(), AppDriver.waitUntil { texts(window()).containsAll(texts.toList()) })

    /** Taps the clickable that holds text, in the newest window that has one. */
    private fun tap(text: String) {
        // first() throws NoSuchElementException when no clickable in any window carries the text,
        // failing the test at the tap.
        val node = windows().reversed().asSequence().flatMap { nodes(it) }.first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppDriver.waitUntil { true }
    }

    @Test
    fun theShowLoadsWithItsTitleFirstVenueAndEarliestPerformanceAndShares() {
        val activity = open("hamilton")
        // The expected date is formatted by the app's own DateTimeUtils, so the check doesn't
        // depend on the device's locale or time zone.
        shown("Hamilton", "Lyric Theatre, Sydney", DateTimeUtils.getDeliveryDate("2025-07-04T19:30:00+10:00")!!)

        tap("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        // A share goes through a chooser, so the text being shared is on the inner intent in
        // EXTRA_INTENT.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://gateway.example/shows/hamilton", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aShowThatCannotLoadSaysSo() {
        open("no-such-show")
        shown("Sorry, the show could not be loaded.")
    }

    @Test
    fun choosingAnotherPerformanceAndVenueChangesTheScreenAndTheBuyLink() {
        val activity = open("hamilton")
        shown("Lyric Theatre, Sydney")

        // The sheet lists the venue's performances earliest first; a "when" text replaces the date where asked.
        tap(DateTimeUtils.getDeliveryDate("2025-07-04T19:30:00+10:00")!!)
        shown(DateTimeUtils.getDeliveryDate("2025-07-05T14:00:00+10:00")!!, "Sunday matinee, 6 July") { sheet() }
        tap("Sunday matinee, 6 July")
        // Choosing a performance must close the sheet, leaving only the activity's window.
        assertEquals(1, windows().size)
        shown("Sunday matinee, 6 July")

        // Another venue starts at its own earliest performance.
        tap("Lyric Theatre, Sydney")
        tap("Her Majesty's Theatre, Melbourne")
        shown("Her Majesty's Theatre, Melbourne", DateTimeUtils.getDeliveryDate("2025-09-12T19:30:00+10:00")!!)

        tap("Buy tickets")
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, buy.action)
        // Venue 1 and performance 0 show that the Sunday matinee picked for the first venue does
        // not carry over to the new venue.
        assertEquals("https://gateway.example/buy/hamilton?venue=1&performance=0", buy.dataString)
    }

    @Test
    fun seeMoreShowsTheWholeDescription() {
        open("hamilton")
        shown("Lyric Theatre, Sydney")
        tap("See more")
        shown("Hamilton", "Lyric Theatre, Sydney") { sheet() }
        // The description is matched as a substring because its node text holds more than this
        // sentence.
        assertTrue(texts(sheet()).any { "Running time 2 hours 45 minutes, with one interval." in it })
    }
}
