/*
 * Pairs each share action with its path string.
 */
package ralbenor.com.au.ralbenor.ui.tickets.share

enum class ShareAction(val action: String) {
    GIVE_BACK("/share/giveback/"),
    RECALL("/share/recall/"),
    CANCEL("/share/cancel/")
}
