/*
 * Converts SDK content cards into the app's own card items. `toContentCardItem` dispatches on the
 * SDK card type, computes a position, and calls one builder per supported type. Each builder
 * copies the display fields and derives a link type from the URL. It also attaches a lambda that
 * logs a click against the originating SDK card. Unsupported card types map to null.
 */
package ralbenor.com.au.ralbenor.braze

import com.braze.enums.CardType
import com.braze.models.cards.CaptionedImageCard
import com.braze.models.cards.Card
import com.braze.models.cards.ImageOnlyCard
import com.braze.models.cards.ShortNewsCard
import ralbenor.com.au.ralbenor.braze.ContentCardItem.CardCaptionedImage
import ralbenor.com.au.ralbenor.braze.ContentCardItem.CardClassic
import ralbenor.com.au.ralbenor.braze.ContentCardItem.CardImageOnly

/**
 * Pinned cards always get 0. Otherwise the "position" extra is used, so "3" gives 3, and a missing
 * or non-numeric extra gives 0.
 */
private fun Card.parsePosition(): Int {
    // Because pinned cards get 0, a pinned card ties with any unpinned card whose position extra
    // is absent or invalid.
    return if (isPinned) 0 else extras["position"]?.toIntOrNull() ?: 0
}

/**
 * The card's domain is shown as link text. A null URL is passed to `fromString` as an empty
 * string, while `webLink` keeps the null.
 */
private fun CaptionedImageCard.createCaptionedImageItem(position: Int): CardCaptionedImage {
    return CardCaptionedImage(
        title = title,
        description = description,
        imageUrl = imageUrl,
        linkText = domain,
        brazeLinkType = BrazeLinkType.fromString(url ?: ""),
        position = position,
        webLink = url
    ) { logCaptionedImageClick() }
}

/**
 * The title falls back to an empty string because `CardClassic.title` is non-null.
 */
private fun ShortNewsCard.createClassicItem(position: Int): CardClassic {
    return CardClassic(
        title = title ?: "",
        description = description,
        imageUrl = imageUrl,
        linkText = domain,
        brazeLinkType = BrazeLinkType.fromString(url ?: ""),
        position = position,
        webLink = url
    ) { logClassicClick() }
}

private fun ImageOnlyCard.createImageOnlyItem(position: Int): CardImageOnly {
    return CardImageOnly(
        imageUrl = imageUrl,
        brazeLinkType = BrazeLinkType.fromString(url ?: ""),
        position = position,
        webLink = url
    ) { logImageOnlyClick() }
}

/**
 * Each cast relies on the SDK's `cardType` matching the concrete subclass. For example, SHORT_NEWS
 * becomes `CardClassic`, and any other type yields null.
 */
fun Card.toContentCardItem(): ContentCardItem? =
    when (this.cardType) {
        CardType.IMAGE -> (this as ImageOnlyCard).createImageOnlyItem(parsePosition())
        CardType.CAPTIONED_IMAGE -> (this as CaptionedImageCard).createCaptionedImageItem(
            parsePosition()
        )

        CardType.SHORT_NEWS -> (this as ShortNewsCard).createClassicItem(parsePosition())
        else -> null
    }

/**
 * The lambda built above captures the SDK card, so the click is recorded by the card's own
 * `logClick` for that exact card.
 */
private fun CaptionedImageCard.logCaptionedImageClick() {
    logClick()
}

private fun ImageOnlyCard.logImageOnlyClick() {
    logClick()
}

private fun ShortNewsCard.logClassicClick() {
    logClick()
}
