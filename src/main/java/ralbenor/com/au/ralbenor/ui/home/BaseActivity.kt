package ralbenor.com.au.ralbenor.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.repository.ConfigRepository

/**
 * An activity with a bottom navigation (id `navigation`) whose items switch tabs through showTab,
 * a loading indicator (id `loading`) and errors shown in a snackbar.
 */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {

    @Inject
    lateinit var config: ConfigRepository

    lateinit var binding: VB

    abstract val bindingInflater: (LayoutInflater) -> VB

    private var errorBar: Snackbar? = null

    abstract fun onCreateActivity(savedInstanceState: Bundle?)

    open fun showTab(tab: Int) {}

    open fun onUserLoggedIn() {}

    fun bottomNav(): BottomNavigationView? = findViewById(R.id.navigation)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = bindingInflater(layoutInflater)
        setContentView(binding.root)
        bottomNav()?.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            supportActionBar?.title = item.title
            true
        }
        onCreateActivity(savedInstanceState)

        // Added after the activity's own callbacks, so a shown fragment that handles back (such as
        // an open search) is asked first.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val handled = supportFragmentManager.fragments
                    .any { it is BaseFragment && it.isVisible && it.onBackPressed() == true }
                if (!handled) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // showTab works only once the activity is resumed: the selected tab is shown then, once.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                showTab(bottomNav()?.selectedItemId ?: return)
            }
        })
    }

    /** Titles the action bar with the selected tab. */
    fun updateToolbar() {
        val nav = bottomNav() ?: return
        supportActionBar?.title = nav.menu.findItem(nav.selectedItemId)?.title
    }

    /** A sticky error stays until clearErrors; any other one goes after a while. */
    fun showError(error: Throwable, sticky: Boolean = false) {
        val message = error.message?.takeIf { it.isNotBlank() } ?: getString(R.string.error_default)
        errorBar = Snackbar.make(findViewById(android.R.id.content), message,
            if (sticky) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
            .setAnchorView(bottomNav())
            .also { it.show() }
    }

    fun clearErrors() {
        errorBar?.dismiss()
        errorBar = null
    }

    fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.loading)?.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
