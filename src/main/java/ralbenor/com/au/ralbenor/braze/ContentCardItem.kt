/*
 * Models the three content card layouts the app can show as a sealed hierarchy. Each variant
 * carries its display fields plus a link type, an ordering position, an optional web link and a
 * click-logging lambda. The lambda is built by the mapping code and later invoked by the matching
 * view holder when the card is tapped.
 */
package ralbenor.com.au.ralbenor.braze

sealed class ContentCardItem {
    /**
     * Every subclass overrides these three values through its constructor, so the defaults only
     * appear when a value is read through the base type.
     */
    open val brazeLinkType: BrazeLinkType = BrazeLinkType.VIEW_WEB
    open val position: Int = 0
    open val webLink: String? = null
    private val logClick: () -> Unit = { }

    data class CardCaptionedImage(
        val title: String,
        val description: String?,
        val imageUrl: String?,
        val linkText: String?,
        override val brazeLinkType: BrazeLinkType,
        override val position: Int,
        override val webLink: String?,
        val logClick: () -> Unit
    ) : ContentCardItem()

    data class CardImageOnly(
        val imageUrl: String?,
        override val brazeLinkType: BrazeLinkType,
        override val position: Int,
        override val webLink: String?,
        val logClick: () -> Unit
    ) : ContentCardItem()

    data class CardClassic(
        val title: String,
        val description: String?,
        val imageUrl: String?,
        val linkText: String?,
        override val brazeLinkType: BrazeLinkType,
        override val position: Int,
        override val webLink: String?,
        val logClick: () -> Unit
    ) : ContentCardItem()
}
