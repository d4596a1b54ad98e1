/*
 * Maps content cards to RecyclerView rows. contentCardViewType gives the row type,
 * createContentCardViewHolder inflates the matching holder, and bindContentCard fills it. The
 * numbers 1 to 3 must agree between the first two functions, and binding relies on the holder
 * class matching the card class.
 */
package ralbenor.com.au.ralbenor.braze

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.databinding.ItemContentCardCaptionedImageBinding
import ralbenor.com.au.ralbenor.databinding.ItemContentCardClassicBinding
import ralbenor.com.au.ralbenor.databinding.ItemContentCardImageOnlyBinding

/** A list's row type for a card: 0 when the row holds none. */
fun contentCardViewType(card: ContentCardItem?): Int = when (card) {
    null -> 0
    is ContentCardItem.CardClassic -> 1
    is ContentCardItem.CardCaptionedImage -> 2
    is ContentCardItem.CardImageOnly -> 3
}

/**
 * Any view type other than 1 or 2, 0 included, gets an image-only holder.
 */
fun createContentCardViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return when (viewType) {
        1 -> ViewHolderContentCardClassicItem(ItemContentCardClassicBinding.inflate(inflater, parent, false))
        2 -> ViewHolderContentCardCaptionedImageItem(ItemContentCardCaptionedImageBinding.inflate(inflater, parent, false))
        else -> ViewHolderContentCardImageOnlyItem(ItemContentCardImageOnlyBinding.inflate(inflater, parent, false))
    }
}

/**
 * The cast throws ClassCastException if a holder is paired with a card of another type; a holder
 * of any other class is left unbound.
 */
fun bindContentCard(holder: RecyclerView.ViewHolder, card: ContentCardItem, cardClickHandler: ((ContentCardItem) -> Unit)?) {
    when (holder) {
        is ViewHolderContentCardClassicItem -> holder.bind(card as ContentCardItem.CardClassic, true, cardClickHandler)
        is ViewHolderContentCardCaptionedImageItem -> holder.bind(card as ContentCardItem.CardCaptionedImage, true, cardClickHandler)
        is ViewHolderContentCardImageOnlyItem -> holder.bind(card as ContentCardItem.CardImageOnly, true, cardClickHandler)
    }
}
