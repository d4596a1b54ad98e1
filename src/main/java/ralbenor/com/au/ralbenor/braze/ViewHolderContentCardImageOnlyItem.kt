/*
 * Shows an image-only card in a RecyclerView row. Unlike the other card holders, it has no text
 * fields. The click listener is therefore attached to the image itself rather than to the
 * container. A tap is traced with `ClickTracer`, logs through the card's lambda, and then calls
 * the optional handler.
 */
package ralbenor.com.au.ralbenor.braze

import tracing.ClickTracer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.braze.ContentCardItem.CardImageOnly
import ralbenor.com.au.ralbenor.databinding.ItemContentCardImageOnlyBinding
import ralbenor.com.au.ralbenor.util.loadImage

class ViewHolderContentCardImageOnlyItem(
    private val binding: ItemContentCardImageOnlyBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        card: CardImageOnly,
        includeMargin: Boolean,
        cardClickHandler: ((CardImageOnly) -> Unit)?
    ) {
        with(binding) {
            if (includeMargin) {
                applyCardMargins(root.context, contentCardContainer)
            }
            contentCardImage.loadImage(card.imageUrl)
            // Only the image responds to taps, so margin space added around the container is not
            // clickable.
            contentCardImage.setOnClickListener { view ->
                ClickTracer.begin(view)
                // The `try`/`finally` guarantees `ClickTracer.end` follows `begin` even when the
                // click handling throws.
                try {
                    handleCardClick(card, cardClickHandler, view)
                } finally {
                    ClickTracer.end()
                }
            }
        }
    }

    /**
     * Logging happens before the optional handler, and a null handler leaves logging as the only
     * effect.
     */
    private fun handleCardClick(
        card: CardImageOnly,
        cardClickHandler: ((CardImageOnly) -> Unit)?,
        view: View
    ) {
        // Perform the card's own click action through its lambda function
        card.logClick()

        // Invoke the card click handler if provided
        cardClickHandler?.invoke(card)
    }
}
