/*
 * Shows a captioned-image card in a RecyclerView row. `bind` optionally applies margins, loads the
 * image, and fills the title, description and link text. It then installs a click listener on the
 * container. A tap runs inside a `ClickTracer` begin/end pair, logs the click through the card's
 * lambda, and then calls the optional handler.
 */
package ralbenor.com.au.ralbenor.braze

import tracing.ClickTracer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.braze.ContentCardItem.CardCaptionedImage
import ralbenor.com.au.ralbenor.databinding.ItemContentCardCaptionedImageBinding
import ralbenor.com.au.ralbenor.util.loadImage

class ViewHolderContentCardCaptionedImageItem(
    private val binding: ItemContentCardCaptionedImageBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        card: CardCaptionedImage,
        includeMargin: Boolean,
        cardClickHandler: ((CardCaptionedImage) -> Unit)?
    ) {
        with(binding) {
            if (includeMargin) {
                applyCardMargins(root.context, contentCardContainer)
            }
            contentCardImage.loadImage(card.imageUrl)
            contentCardTitle.text = card.title
            contentCardDescription.text = card.description
            contentCardLinkText.text = card.linkText
            // The listener is replaced on every bind, so a recycled holder always acts on the card
            // most recently bound.
            contentCardContainer.setOnClickListener { view ->
                ClickTracer.begin(view)
                // The `finally` block keeps `begin` and `end` paired even if logging or the
                // handler throws.
                try {
                    handleCardClick(card, cardClickHandler, view)
                } finally {
                    ClickTracer.end()
                }
            }
        }
    }

    /**
     * The click is logged before the handler runs. The handler may be null, in which case only the
     * log happens.
     */
    private fun handleCardClick(
        card: CardCaptionedImage,
        cardClickHandler: ((CardCaptionedImage) -> Unit)?,
        view: View
    ) {
        // Perform the card's own click action through its lambda function
        card.logClick()

        // Invoke the card click handler if provided
        cardClickHandler?.invoke(card)
    }
}
