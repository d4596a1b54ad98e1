/*
 * Hosts four top-level fragments in one container and switches between them by showing one and
 * hiding the rest, keyed to the bottom-navigation selection. On creation it adds the fragments
 * once, then reads the launch intent, whose deep-link URI or extras pick a tab or open a web link.
 * Links from the Braze handler, content cards and deep links all pass through handleLinkType,
 * which maps each link type to a tab switch, a search, an event page or nothing. When no user is
 * logged in, the tickets and user tabs show the shared login fragment instead, and refreshTabs
 * re-runs the tab switch after login.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import com.google.firebase.installations.FirebaseInstallations
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.braze.BrazeContentCardManager
import ralbenor.com.au.ralbenor.braze.BrazeLinkType
import ralbenor.com.au.ralbenor.braze.ContentCardItem
import ralbenor.com.au.ralbenor.braze.setBrazeLinkHandler
import ralbenor.com.au.ralbenor.databinding.ActivityHomeBinding
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.tracking.Analytics
import ralbenor.com.au.ralbenor.ui.tickets.TicketsFragmentV2
import ralbenor.com.au.ralbenor.ui.user.LoginGroupFragment
import ralbenor.com.au.ralbenor.ui.user.UserFragment
import ralbenor.com.au.ralbenor.ui.widgets.EventSelected
import ralbenor.com.au.ralbenor.util.isWebUrl

/**
 * Tab switching depends on each fragment's tag being its class name; the findOrCreate helpers look
 * fragments up by those tags.
 */
@AndroidEntryPoint(BaseActivity::class)
class HomeActivity: Hilt_HomeActivity<ActivityHomeBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivityHomeBinding = ActivityHomeBinding::inflate

    @Inject
    lateinit var userFacade: UserFacade

    @Inject
    lateinit var brazeContentCardManager: BrazeContentCardManager

    companion object {
        const val DEFAULT_SPAN = 8
    }

    override fun onCreateActivity(savedInstanceState: Bundle?) {
        // The token request completes asynchronously, and its listener only logs the outcome.
        requestFirebaseToken()

        // The Braze handler passes an empty web callback, so a VIEW_WEB link reaching it does
        // nothing.
        setBrazeLinkHandler { linkType, url ->
            handleLinkType(linkType, url) {}
        }

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        // Back on the home tab closes the activity; on any other tab it returns to home first, so
        // leaving from another tab takes two presses.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (bottomNav()?.selectedItemId == R.id.navigation_home) {
                    finish()
                } else {
                    bottomNav()?.selectedItemId = R.id.navigation_home
                }
            }
        })

        // On recreation the fragment manager restores the tagged fragments, so they are added only
        // when the dashboard tag is absent, which keeps duplicates out of the container. The
        // dashboard is added last, so it sits on top.
        if (supportFragmentManager.findFragmentByTag(DashboardFragment::class.java.name) == null) {
            supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_right
            ).add(R.id.content_container, findOrCreateLoginGroupFragment(), LoginGroupFragment::class.java.name)
                .add(R.id.content_container, findOrCreateTicketsFragment(), TicketsFragmentV2::class.java.name)
                .add(R.id.content_container, findOrCreateUserFragment(), UserFragment::class.java.name)
                .add(R.id.content_container, findOrCreateDashboardFragment(), DashboardFragment::class.java.name)
                .commitAllowingStateLoss()

            // Runs the adds at once so the tags resolve immediately, and later findOrCreate calls
            // return these instances instead of fresh ones.
            supportFragmentManager.executePendingTransactions()
        }

        // Handle the launch intent on the next main loop pass
        Handler(Looper.getMainLooper()).post {
            // Posting lets onCreateActivity and the fragment setup finish before the intent picks
            // a tab.
            handleIntent()
        }
    }

    /**
     * Uses the same dispatch as other links, except that a VIEW_WEB card opens its webLink,
     * passing the link as both title and URL. A card with no link does nothing.
     */
    fun handleContentCard(card: ContentCardItem) {
        handleLinkType(card.brazeLinkType, card.webLink) {
            card.webLink?.let {
                EventSelected.openUrl(this, it, url = it)
            }
        }
    }

    /**
     * The caller decides what VIEW_WEB does through onOpenInWebView. The types that read a
     * parameter from webLink are skipped when webLink is null.
     */
    private fun handleLinkType(linkType: BrazeLinkType, webLink: String?, onOpenInWebView: () -> Unit) {
        when (linkType) {
            BrazeLinkType.VIEW_WEB          -> onOpenInWebView()

            BrazeLinkType.VIEW_EVENT        ->
                webLink?.let {
                    val sanitizedLink = webLink.substringAfter("sh=").substringBefore("&")
                    // Rebuilds the event page URL from the configured base and the extracted
                    // value.
                    val showUrl = "${config.getConfigValue("showsUrl")}?sh=$sanitizedLink"

                    EventSelected.openUrl(this, showUrl, url = showUrl)
                }

            BrazeLinkType.VIEW_SEARCH       ->
                webLink?.let {
                    // Uses the same extraction for "q=", so "...?q=jazz&page=2" gives "jazz". The
                    // dashboard then receives "jazz" as its search text, with search mode on.
                    val sanitizedLink = webLink.substringAfter("q=").substringBefore("&")
                    findOrCreateDashboardFragment().setSearchMode(true, sanitizedLink)
                }

            BrazeLinkType.VIEW_TICKET       -> {
                // Updates the bottom-nav selection, then swaps the visible fragment; showTab acts
                // only while the activity is resumed.
                selectTicketsTab()
                showTab(R.id.navigation_tickets)
            }
            BrazeLinkType.VIEW_PROFILE      -> {
                selectUserTab()
                showTab(R.id.navigation_user)
            }
            BrazeLinkType.VIEW_IN_VENUE,
            BrazeLinkType.VIEW_CHAT_BOX     -> { // NOP.
            }

            // Passes indexes 0, 1 and 2 to DashboardFragment.selectTab through showEventsTab.
            BrazeLinkType.VIEW_EVENT_FEATURED -> showEventsTab(0)
            BrazeLinkType.VIEW_EVENT_NEARBY   -> showEventsTab(1)
            BrazeLinkType.VIEW_EVENT_UPCOMING -> showEventsTab(2)
        }
    }

    private fun handleIntent() {
        val uri = intent?.data // check if deep link
        val extras = intent?.extras // from notification

        // A data URI takes priority; the tickets flag is read only when the intent has no URI.
        when {
            (uri != null) -> {
                // Any type other than VIEW_WEB is dispatched with the full URI string, and
                // handling ends there.
                val linkType = BrazeLinkType.fromHost(uri.host.orEmpty())
                if (linkType != BrazeLinkType.VIEW_WEB) {
                    handleLinkType(linkType, uri.toString()) {}
                    return
                }

                val urlWithHostPrefix = uri.toString().replace("https://www.", "https://", ignoreCase = true)

                val mobileTicketHostName = config.getConfigValue("mobileTicketHostName")
                // Every string starts with an empty prefix. The non-empty check therefore stops an
                // empty config value from sending every link to the tickets tab.
                if ((urlWithHostPrefix.startsWith(mobileTicketHostName, ignoreCase = true) 
                        && mobileTicketHostName != "")
                    || urlWithHostPrefix.contains("MobileTicketLink.aspx", ignoreCase = true)
                ) {
                    bottomNav()?.selectedItemId = R.id.navigation_tickets
                } else if (urlWithHostPrefix.contains("&action=view_ticket", ignoreCase = true)) {
                    bottomNav()?.selectedItemId = R.id.navigation_tickets
                } else {
                    // Other links select home and, if they are web URLs, open with details from
                    // the notification extras. The title falls back to an empty string, and
                    // fromPushNotification is true only when Source equals "push_notification".
                    bottomNav()?.selectedItemId = R.id.navigation_home
                    
                    if (urlWithHostPrefix.isWebUrl()) {
                        EventSelected.openUrl(
                            this,
                            extras?.getString("Title") ?: "",
                            extras?.getString("VenueCode"),
                            extras?.getString("TriggeredBy"),
                            urlWithHostPrefix,
                            fromUrl = true,
                            (extras?.getString("EventType")),
                            fromPushNotification = extras?.getString("Source") == "push_notification")
                    }
                }
            }

            // Reached only when the intent has no URI; the flag is false when absent.
            intent.getBooleanExtra("ARG_IS_NAVIGATE_TO_TICKETS_TAB", false) -> {
                selectTicketsTab()
                showTab(R.id.navigation_tickets)
            }
        }
    }

    private fun requestFirebaseToken() {
        // getToken(false) does not force a refresh. A failure prints its stack trace and ends the
        // listener.
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener {
            if (!it.isSuccessful) {
                println("getInstanceId failed")
                it.exception?.printStackTrace()
                return@addOnCompleteListener
            }

            val token: String? = it.result?.token

            // The token is a credential, so only whether one was received is logged
            println("printFirebaseMessagingId token " + if (token != null) "received" else "missing")
        }
    }


    /**
     * Shows the fragment for the given tab, hides the other three and logs a page view. A call
     * made while the activity is not resumed is dropped and never retried. An unknown tab id
     * changes no fragments, but the login fragment still receives it when logged out.
     */
    override fun showTab(tab: Int){

        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            val isLoggedIn = userFacade.isLoggedIn()

            when (tab) {
                // TODO: factorize with a fragment function
                R.id.navigation_home -> {
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                        )
                        .show(findOrCreateDashboardFragment())
                        .hide(findOrCreateTicketsFragment())
                        .hide(findOrCreateUserFragment())
                        .hide(findOrCreateLoginGroupFragment())
                        .commit()

                    // The transaction above commits asynchronously, so this notifies the dashboard
                    // before the show has taken effect.
                    findOrCreateDashboardFragment().onHiddenChanged(false)
                    Analytics.trackPage(Analytics.PageType.HOME_TAB)
                }

                R.id.navigation_tickets  -> {
                    // When logged in, this shows tickets and hides the login fragment; when logged
                    // out, it does the reverse. Exactly one of the two ends up shown.
                    supportFragmentManager.beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                    )
                        .show(if (isLoggedIn) findOrCreateTicketsFragment() else findOrCreateLoginGroupFragment())
                        .hide(if (!isLoggedIn) findOrCreateTicketsFragment() else findOrCreateLoginGroupFragment())
                        .hide(findOrCreateUserFragment())
                        .hide(findOrCreateDashboardFragment())
                        .commit()

                    Analytics.trackPage(Analytics.PageType.TICKETS_TAB)
                }

                R.id.navigation_user -> {
                    // Applies the same login swap as the tickets tab, using the user fragment.
                    supportFragmentManager.beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                    )
                        .show(if (isLoggedIn) findOrCreateUserFragment() else findOrCreateLoginGroupFragment())
                        .hide(if (!isLoggedIn) findOrCreateUserFragment() else findOrCreateLoginGroupFragment())
                        .hide(findOrCreateTicketsFragment())
                        .hide(findOrCreateDashboardFragment())
                        .commit()

                    Analytics.trackPage(Analytics.PageType.USER_TAB)
                }
            }

            // The tickets and user tabs share the login fragment, so it is told which tab id is
            // now current.
            if (!isLoggedIn) {
                findOrCreateLoginGroupFragment().setTab(tab)
            }
        }
    }

    /**
     * eventListType goes straight to the dashboard's selectTab; handleLinkType uses 0 for
     * featured, 1 for nearby and 2 for upcoming.
     */
    fun showEventsTab(eventListType: Int) {
        selectHomeTab()
        showTab(R.id.navigation_home)

        findOrCreateDashboardFragment().selectTab(eventListType)
    }

    /**
     * Returns the registered instance, or a new one that is not added to the manager. With none
     * registered, each call yields a different instance.
     */
    private fun findOrCreateDashboardFragment() =
        supportFragmentManager.findFragmentByTag(DashboardFragment::class.java.name) as DashboardFragment?
            ?: DashboardFragment()

    private fun findOrCreateTicketsFragment() =
        supportFragmentManager.findFragmentByTag(TicketsFragmentV2::class.java.name) as TicketsFragmentV2? ?: TicketsFragmentV2()

    private fun findOrCreateUserFragment() =
        supportFragmentManager.findFragmentByTag(UserFragment::class.java.name) as UserFragment? ?: UserFragment()

    private fun findOrCreateLoginGroupFragment() =
        supportFragmentManager.findFragmentByTag(LoginGroupFragment::class.java.name) as LoginGroupFragment? ?: LoginGroupFragment()

    /**
     * Re-runs showTab for the current selection, falling back to home when there is no bottom nav.
     * A login change thus swaps the login fragment for tickets or user before each fragment
     * refreshes.
     */
    fun refreshTabs() {
        showTab(bottomNav()?.selectedItemId ?: R.id.navigation_home)

        findOrCreateTicketsFragment().refresh()
        findOrCreateUserFragment().refresh()
        findOrCreateLoginGroupFragment().refresh()
    }

    override fun onUserLoggedIn() = refreshTabs()

    fun selectTicketsTab() {
        bottomNav()?.selectedItemId = R.id.navigation_tickets
    }

    fun selectHomeTab() {
        bottomNav()?.selectedItemId = R.id.navigation_home
    }

    fun selectUserTab() {
        bottomNav()?.selectedItemId = R.id.navigation_user
    }

    /**
     * Content card updates pause while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        brazeContentCardManager.pause()
    }

    /**
     * Content card updates resume along with the activity.
     */
    override fun onResume() {
        super.onResume()
        
        brazeContentCardManager.resume()
    }
    
    /**
     * Forwards each result to every fragment in the activity's fragment manager, whichever one
     * made the request. Fragments held in child managers are not reached by this loop.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        supportFragmentManager.fragments.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
