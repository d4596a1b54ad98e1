/*
 * Drives the app from launch to the home screen against a backend started once for the whole
 * class, then checks the config's tabs, a tab's event groups, paged search results, result taps
 * and back navigation. home() and results() are the shared entry points: each test first reaches a
 * loaded HomeActivity, and search tests then wait for an exact result count before reading rows.
 * The backend lives in a nullable companion field so that the splash-error test can stop it and
 * put a freshly started one in its place. The class teardown then stops whichever instance the
 * field holds at that point.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.core.viewmodels.LoadingResource
import ralbenor.com.au.ralbenor.start.AppDriver
import ralbenor.com.au.ralbenor.ui.home.adapters.SearchResultsAdapter
import ralbenor.com.au.ralbenor.ui.shows.ShowDetailsActivityV2
import ralbenor.com.au.ralbenor.ui.widgets.EventSelected
import stubs.backend.Backend
import stubs.backend.Shows

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {

    companion object {
        private var backend: Backend? = null

        @BeforeClass @JvmStatic
        fun startBackend() {
            // Started once per class, so every test in the class talks to the same backend and
            // sees what earlier tests left there.
            backend = Backend().apply { start() }
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            backend?.stop()
        }
    }

    @Before
    fun setUp() = AppDriver.setupProviders()

    private fun home(): HomeActivity {
        // The cast fails the test with a ClassCastException if the launch ends on any screen other
        // than HomeActivity.
        val home = AppDriver.follow(AppDriver.launch()) as HomeActivity
        assertTrue(AppDriver.waitUntil { AppDriver.tabLoaded(home) })
        return home
    }

    private fun results(home: HomeActivity, keyword: String, count: Int): RecyclerView {
        AppDriver.search(home, keyword)
        // Waiting for an exact count, rather than any count, also waits out a later page. For
        // "theatre", that means all 5 rows, not only the first PAGE_SIZE.
        assertTrue(AppDriver.waitUntil { AppDriver.searchFragment(home)!!.resultCount == count })
        return AppDriver.searchFragment(home)!!.requireView().findViewById(R.id.recyclerview)
    }

    @Test
    fun startReachesHomeWithTheConfigsTabsLeavingOutUnknownTypes() {
        // The config's fourth item has the type "map", which the app does not know.
        assertEquals(listOf("Genres", "Cities", "Venues"), AppDriver.tabTitles(home()))
    }

    @Test
    fun aTabShowsItsEventGroups() {
        val home = home()
        // The first RecyclerView under the view pager that has children is the page actually laid
        // out, so its first row is the tab's first group.
        val firstRow = AppDriver.views<RecyclerView>(AppDriver.dashboard(home).binding.viewPagerMainLayout)
            .first { it.childCount > 0 }.getChildAt(0)
        assertEquals("Musicals", firstRow.findViewById<TextView>(R.id.groupName).text.toString())
        val carousel = firstRow.findViewById<ViewPager>(R.id.carousel)
        assertEquals(2, carousel.adapter!!.count)
        assertEquals("Hamilton", carousel.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun aSearchShowsResultsAndAsksForTheNextPage() {
        // Five venues are theatres: the first page holds PAGE_SIZE, the rest come when the list ends.
        assertTrue(5 > Shows.PAGE_SIZE)
        val home = home()
        val list = results(home, "theatre", 5)
        // Searching and paging must reuse one SearchFragment; a second one added to the dashboard
        // would make this count 2.
        assertEquals(1, AppDriver.dashboard(home).childFragmentManager.fragments.count { it is SearchFragment })
        // The list scrolls to where the second page begins, so the rows are read from its adapter.
        assertEquals(listOf("Hamilton", "The Lion King", "Beethoven's Ninth", "Comedy Gala", "The Nutcracker"),
            (list.adapter as SearchResultsAdapter).currentList.map { it.eventTitle })
    }

    @Test
    fun aResultStartsShowDetailsAndOtherLinksTheBrowser() {
        val home = home()
        val list = results(home, "swan", 1)
        list.getChildAt(0).performClick()
        val show = shadowOf(home).nextStartedActivity
        // The extras read here use the same "ShowDetailsUrl" and "ShowTitle" keys that
        // ShowDetailsTest passes when it opens the screen directly.
        assertEquals(ShowDetailsActivityV2::class.java.name, show.component!!.className)
        assertEquals("https://gateway.example/shows/swan-lake", show.getStringExtra("ShowDetailsUrl"))
        assertEquals("Swan Lake", show.getStringExtra("ShowTitle"))

        // A result with no venue name shows its city and state; one with no link ignores the tap.
        // The next-page request that showing the row made is answered first.
        assertTrue(AppDriver.waitUntil { AppDriver.viewModel(home).searchResults.value != LoadingResource })
        AppDriver.searchFragment(home)!!.setLoading(true)
        val adapter = list.adapter as SearchResultsAdapter
        // single() also asserts that "swan" still has exactly one result; the copy changes only
        // the venue name and link.
        adapter.submitList(listOf(adapter.currentList.single().copy(venueName = null, webLink = null)))
        assertTrue(AppDriver.waitUntil { list.getChildAt(0)?.findViewById<TextView>(R.id.venue)?.text?.toString() == "Sydney, NSW" })
        list.getChildAt(0).performClick()
        // A null here means the tap on the row without a link started no activity at all.
        assertNull(shadowOf(home).nextStartedActivity)

        EventSelected.openUrl(home, "Page", url = "https://example.org/page")
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun aKeywordWithNoMatchShowsNoResultsAnEmptyOneStartsNoSearchAndBackLeavesSearch() {
        val home = home()
        AppDriver.search(home, "")
        // An empty keyword leaves the results value null, so no request or loading state was ever
        // published.
        assertNull(AppDriver.viewModel(home).searchResults.value)

        AppDriver.search(home, "zzz")
        val noResults = AppDriver.searchFragment(home)!!.requireView().findViewById<TextView>(R.id.error)
        assertTrue(AppDriver.waitUntil { noResults.isShown })

        home.onBackPressedDispatcher.onBackPressed()
        // Back must remove the search fragment while leaving HomeActivity running, rather than
        // finishing it.
        assertTrue(AppDriver.waitUntil { AppDriver.searchFragment(home) == null && !home.isFinishing })
    }

    @Test
    fun aConfigThatCannotLoadKeepsTheSplashWithTheError() {
        backend!!.stop()
        try {
            val splash = AppDriver.launch()
            assertTrue(AppDriver.waitUntil {
                AppDriver.texts(splash.window.decorView).any { it.startsWith("Could not load the app settings") }
            })
            assertNull(shadowOf(splash).nextStartedActivity)
        } finally {
            // A fresh Backend is assigned even if an assertion fails, so later tests in the class
            // still have one and stopBackend stops this new instance.
            backend = Backend().apply { start() }
        }
    }
}
