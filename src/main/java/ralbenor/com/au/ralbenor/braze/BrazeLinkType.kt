package ralbenor.com.au.ralbenor.braze

import android.net.Uri

/**
 * Where a Braze link leads. The host of an app link ("ralbenor://event?sh=...") names the type;
 * any other host is an ordinary web link.
 */
enum class BrazeLinkType(val host: String) {
    VIEW_WEB("web"),
    VIEW_EVENT("event"),
    VIEW_SEARCH("search"),
    VIEW_TICKET("ticket"),
    VIEW_PROFILE("profile"),
    VIEW_IN_VENUE("invenue"),
    VIEW_CHAT_BOX("chat"),
    VIEW_EVENT_FEATURED("featured"),
    VIEW_EVENT_NEARBY("nearby"),
    VIEW_EVENT_UPCOMING("upcoming");

    companion object {
        fun fromHost(host: String): BrazeLinkType =
            entries.firstOrNull { it.host.equals(host, ignoreCase = true) } ?: VIEW_WEB

        /**
         * Takes a constant's name ("VIEW_EVENT"), its host ("event") or a card's link, whose host
         * names the type ("ralbenor://event?sh=..."); anything else is VIEW_WEB.
         */
        fun fromString(value: String): BrazeLinkType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: fromHost(Uri.parse(value).host ?: value)
    }
}
