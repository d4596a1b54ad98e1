/*
 * Drives the real app under Robolectric the way a device and a user would. It starts the
 * manifest's providers and the launcher activity, follows each started intent into the next
 * activity, and polls the main looper until a condition holds. The other helpers locate the
 * dashboard, its view model and the search fragment, walk view trees, collect the visible texts of
 * both Views and Compose semantics, and draw a window into a PNG. Other tests and the start
 * program build their flows from these calls.
 */
package ralbenor.com.au.ralbenor.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ralbenor.com.au.ralbenor.ui.home.DashboardFragment
import ralbenor.com.au.ralbenor.ui.home.SearchFragment
import ralbenor.com.au.ralbenor.ui.home.viewmodels.DashboardViewModel

/** Plays the host and the user under Robolectric: providers, the launcher, waiting, taps, reading the screen. */
object AppDriver {

    /** The manifest's providers, started as the device would. */
    fun setupProviders() {
        val pkg = ApplicationProvider.getApplicationContext<Application>().packageName
        // Each provider is registered under an authority prefixed with the package name.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$pkg.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$pkg.androidx-startup")
    }

    /** The manifest's launcher activity, started with the given link. */
    fun launch(data: Uri? = null): Activity {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The link is set as the data of the launch intent itself, so the launcher activity
        // receives it the way a device would pass it.
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(data))
    }

    /** The activity that [from] starts next, started; null when it starts none in time. */
    fun follow(from: Activity): Activity? {
        var next: Intent? = null
        // nextStartedActivity consumes the intent it returns, so the first non-null one is kept,
        // and that also ends the wait.
        waitUntil { next = shadowOf(from).nextStartedActivity; next != null }
        // Null after 15 s with nothing started.
        return next?.let { start(it) }
    }

    /**
     * Needs an explicit component, since the class is loaded from its name. setup() takes the
     * activity through create, start and resume.
     */
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    /** Runs the main loop (and lets background work land) until done, for at most 15 s. */
    fun waitUntil(done: () -> Boolean): Boolean {
        // The deadline uses wall-clock time. Background threads make progress during the sleep,
        // while idleFor moves the main looper's clock forward 50 ms each round.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        // Returns false on timeout, so callers assert on the result.
        return false
    }

    fun dashboard(home: FragmentActivity) =
        home.supportFragmentManager.findFragmentByTag(DashboardFragment::class.java.name) as DashboardFragment

    fun viewModel(home: FragmentActivity) = dashboard(home).let {
        // With the fragment as owner, this returns the dashboard's existing view model, and the
        // factory is used only if none exists yet.
        ViewModelProvider(it, it.viewModelFactory)[DashboardViewModel::class.java]
    }

    fun searchFragment(home: FragmentActivity) =
        dashboard(home).childFragmentManager.findFragmentByTag("searchFragmentTag") as SearchFragment?

    fun tabTitles(home: FragmentActivity) = dashboard(home).binding.tabs.let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /** True once the shown tab lists its groups. */
    fun tabLoaded(home: FragmentActivity) =
        views<RecyclerView>(dashboard(home).binding.viewPagerMainLayout).any { it.childCount > 0 && texts(it).isNotEmpty() }

    /** Taps the search field, types the keyword and presses the keyboard's search key. */
    fun search(home: FragmentActivity, keyword: String) {
        val field = dashboard(home).binding.searchEditText
        // The tap opens the search fragment, and the text is set only once that fragment's view
        // exists.
        field.performClick()
        waitUntil { searchFragment(home)?.view != null }
        field.setText(keyword)
        // Triggers the editor action the keyboard's search key would send.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /**
     * Depth first, with each parent before its children and root itself included.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    /** The texts a user sees under root, views and Compose alike. */
    fun texts(root: View): List<String> = when {
        // Views that are hidden or clipped entirely off screen contribute nothing, and their
        // children are skipped as well.
        !root.isShown || !root.getGlobalVisibleRect(Rect()) -> emptyList()
        // A Compose host is read through its semantics tree. The tree is unmerged, so each Text
        // node counts on its own.
        root is RootForTest -> texts(root.semanticsOwner.unmergedRootSemanticsNode)
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        // Blank texts are dropped.
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    /**
     * Takes this node's Text values first, then its children's, depth first.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
