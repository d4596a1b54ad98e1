/*
 * Command-line entry point that runs StartRun through JUnit and prints the outcome. StartRun
 * launches the app against a fresh Backend, follows the splash to the home screen and waits for
 * the dashboard's tab. It then prints the tab titles and visible texts, saves a screenshot, and
 * runs one search per keyword taken from a system property. Each search waits until the results
 * settle, prints and captures them, and taps the first result to report what it opens.
 */
package ralbenor.com.au.ralbenor.start

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.core.viewmodels.LoadingResource
import stubs.backend.Backend

/**
 * The start program: runs the app as a user would, against the backend stand-in. Each argument is
 * a comma-separated list of search keywords to type ("sydney,zzz," ends with an empty one).
 */
fun main(args: Array<String>) {
    // The arguments are joined into one comma-separated list, so two arguments behave the same as
    // one argument holding both keywords.
    if (args.isNotEmpty()) System.setProperty(StartRun.KEYWORDS, args.joinToString(","))
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    println("${result.runCount - result.failureCount} passed, ${result.failureCount} failed")
    // Exits with status 1 if any test fails.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {

    @Test
    fun start() {
        val backend = Backend().apply { start() }
        try {
            AppDriver.setupProviders()
            val splash = AppDriver.launch()
            println("Screen: ${splash.javaClass.simpleName}")
            // Null when the splash starts nothing within 15 s. In that case the splash's texts are
            // printed first, to show where the app stopped.
            val home = AppDriver.follow(splash) as FragmentActivity?
            if (home == null) println("  " + AppDriver.texts(splash.window.decorView).joinToString(" | "))
            assertNotNull("the app stayed on the splash screen", home)
            println("Screen: ${home!!.javaClass.simpleName}")
            assertTrue("the dashboard's tab shows no events", AppDriver.waitUntil { AppDriver.tabLoaded(home) })
            // A moment for the images to arrive.
            repeat(30) { AppDriver.waitUntil { true }; Thread.sleep(30) }
            println("Tabs: " + AppDriver.tabTitles(home).joinToString(" | "))
            println("Visible texts:")
            AppDriver.texts(home.window.decorView).forEach { println("  $it") }
            saveScreenshot(home, "home")
            // Keywords are trimmed and deduplicated, so a repeated keyword is searched once. A
            // trailing comma produces an empty keyword, which is still searched.
            System.getProperty(KEYWORDS)?.split(",")?.map { it.trim() }?.distinct()?.forEach { search(home, it) }
        } finally {
            // The server is stopped even when an assertion fails.
            backend.stop()
        }
    }

    private fun search(home: FragmentActivity, keyword: String) {
        println("Search \"$keyword\":")
        var updates = 0
        // Counts every change to searchResults. If nothing changes after the search is typed, no
        // search was started.
        AppDriver.viewModel(home).searchResults.observeForever { updates++ }
        val before = updates
        AppDriver.search(home, keyword)
        val fragment = AppDriver.searchFragment(home)!!
        val error = fragment.requireView().findViewById<android.view.View>(R.id.error)
        // Settled: no request under way for a while, and results or the no-results text shown.
        var quiet = 0
        AppDriver.waitUntil {
            val loading = AppDriver.viewModel(home).searchResults.value is LoadingResource
            // The counter goes back to zero whenever loading resumes or nothing is shown yet, and
            // twenty quiet rounds in a row count as settled.
            quiet = if (!loading && (fragment.resultCount > 0 || error.isShown || updates == before)) quiet + 1 else 0
            quiet >= 20
        }
        // Prints the note and returns without reading results.
        if (updates == before) return println("  no search started")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        println("  ${fragment.resultCount} results")
        AppDriver.texts(fragment.requireView()).forEach { println("  $it") }
        // An empty keyword is saved as search-empty.png.
        saveScreenshot(home, "search-${keyword.ifEmpty { "empty" }}")
        if (fragment.resultCount == 0) return
        list.getChildAt(0).performClick()
        // Reports the component's short class name, or the action when the intent names no
        // component.
        val show = shadowOf(home).nextStartedActivity
        println("  first result opens ${show.component?.shortClassName ?: show.action} ${show.getStringExtra("ShowDetailsUrl").orEmpty()}")
    }

    private fun saveScreenshot(home: FragmentActivity, name: String) {
        // The path is relative to the working directory.
        val file = File("target/start/$name.png")
        try {
            AppDriver.screenshot(home, file)
            println("  screenshot: $file")
        } catch (e: Exception) {
            println("  no screenshot: $e")
        }
    }

    companion object {
        /**
         * The system property that main() sets and start() reads.
         */
        const val KEYWORDS = "start.keywords"
    }
}
