package ralbenor.com.au.ralbenor.ui.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import ralbenor.com.au.ralbenor.ui.shows.ShowDetailsActivityV2

/**
 * Opens a selected event: a show's link ("/shows/<id>" or a "sh=" query) in the show details
 * screen, any other link in the browser.
 */
object EventSelected {

    fun openUrl(
        context: Context,
        title: String,
        venueCode: String? = null,
        triggeredBy: String? = null,
        url: String,
        fromUrl: Boolean = false,
        eventType: String? = null,
        fromPushNotification: Boolean = false
    ) {
        val uri = Uri.parse(url)
        val intent = if (uri.path.orEmpty().startsWith("/shows/") || url.contains("sh=")) {
            Intent(context, ShowDetailsActivityV2::class.java)
                .putExtra("ShowDetailsUrl", url)
                .putExtra("ShowTitle", title)
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        context.startActivity(intent)
    }
}
