/*
 * Lists the screen placements a content card can target. `fromKey` matches keys ignoring case and
 * returns null for null or unknown keys.
 */
package ralbenor.com.au.ralbenor.braze

enum class ContentCardPlacement(val key: String) {
    FEATURED("featured"),
    NEARBY("nearby"),
    UPCOMING("upcoming"),
    TICKETS("tickets");

    companion object {
        const val CONTENT_CARD_PLACEMENT_KEY = "content"
        fun fromKey(key: String?): ContentCardPlacement? {
            return entries.firstOrNull { it.key.equals(key, ignoreCase = true) }
        }
    }
}
