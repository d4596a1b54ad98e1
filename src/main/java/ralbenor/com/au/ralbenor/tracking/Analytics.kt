/*
 * Turns page and button enums into lowercase event names, so PageType.HOME_TAB becomes
 * page_home_tab, and passes them to Firebase.logEvent only once initialize has run. The bundle is
 * written to the log but not passed on.
 */
package ralbenor.com.au.ralbenor.tracking

import android.content.Context
import android.os.Bundle
import android.util.Log
import ralbenor.com.au.ralbenor.tracking.firebase.Firebase

/**
 * Page views and button taps, logged and handed to the Firebase wrapper. Nothing is tracked before
 * initialize.
 */
object Analytics {

    enum class ButtonType { SEARCH_CANCEL }

    enum class PageType { SEARCH, HOME_TAB, TICKETS_TAB, USER_TAB }

    private var initialized = false

    fun initialize(context: Context) {
        Log.i("Analytics", "tracking for ${context.packageName}")
        initialized = true
    }

    fun trackButton(type: ButtonType) = track("button_" + type.name.lowercase(), null)

    fun trackPage(type: PageType, bundle: Bundle? = null) = track("page_" + type.name.lowercase(), bundle)

    private fun track(event: String, bundle: Bundle?) {
        // Events sent before initialize are dropped, not queued.
        if (!initialized) return
        Log.i("Analytics", "$event ${bundle ?: ""}")
        Firebase.logEvent(event)
    }
}
