/*
 * Shows a classic (short news) card in a RecyclerView row. `bind` optionally applies margins,
 * loads the image, sets the title, description and link text, and makes the whole container
 * clickable. A tap is wrapped in `ClickTracer` begin/end, logs through the card's lambda, and then
 * invokes the optional handler.
 */
package ralbenor.com.au.ralbenor.braze

import tracing.ClickTracer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.braze.ContentCardItem.CardClassic
import ralbenor.com.au.ralbenor.databinding.ItemContentCardClassicBinding
import ralbenor.com.au.ralbenor.util.loadImage

class ViewHolderContentCardClassicItem(
    private val binding: ItemContentCardClassicBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        card: CardClassic,
        includeMargin: Boolean,
        cardClickHandler: ((CardClassic) -> Unit)?
    ) {
        with(binding) {
            if (includeMargin) {
                applyCardMargins(root.context, contentCardContainer)
            }
            contentCardImage.loadImage(card.imageUrl)
            contentCardTitle.text = card.title
            contentCardDescription.text = card.description
            contentCardLinkText.text = card.linkText
            // Setting a new listener on each bind replaces the previous one, so a recycled row
            // never fires for an older card.
            contentCardContainer.setOnClickListener { view ->
                ClickTracer.begin(view)
                // `end` runs in `finally`, so a throwing logger or handler still closes the trace
                // opened by `begin`.
                try {
                    handleCardClick(card, cardClickHandler, view)
                } finally {
                    ClickTracer.end()
                }
            }
        }
    }

    /**
     * The logging lambda always runs first; the handler is skipped when null.
     */
    private fun handleCardClick(
        card: CardClassic,
        cardClickHandler: ((CardClassic) -> Unit)?,
        view: View
    ) {
        // Perform the card's own click action through its lambda function
        card.logClick()

        // Invoke the card click handler if provided
        cardClickHandler?.invoke(card)
    }
}
