package ralbenor.com.au.ralbenor.braze

import android.app.Activity
import android.content.Context
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction

/**
 * The handler that Braze links are handed to, set by the activity that shows them. An app link goes
 * to it by the type its host names; a web link is opened by Braze as usual.
 */
object BrazeLinkHandler : BrazeDeeplinkHandler() {
    var handler: ((BrazeLinkType, String?) -> Unit)? = null

    override fun gotoUri(context: Context, uriAction: UriAction) {
        val linkType = BrazeLinkType.fromHost(uriAction.uri.host.orEmpty())
        val handler = handler
        if (linkType == BrazeLinkType.VIEW_WEB || handler == null) {
            super.gotoUri(context, uriAction)
        } else {
            handler(linkType, uriAction.uri.toString())
        }
    }
}

fun Activity.setBrazeLinkHandler(handler: (linkType: BrazeLinkType, url: String?) -> Unit) {
    BrazeLinkHandler.handler = handler
    BrazeDeeplinkHandler.setBrazeDeeplinkHandler(BrazeLinkHandler)
}
