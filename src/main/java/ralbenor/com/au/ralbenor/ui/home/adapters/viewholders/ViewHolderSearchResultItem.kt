/*
 * Binds one search result row with its title, thumbnail, composed venue line and time text. A
 * click passes the thumbnail view and the item to the optional handler.
 */
package ralbenor.com.au.ralbenor.ui.home.adapters.viewholders

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.databinding.ItemSearchResultBinding
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem
import ralbenor.com.au.ralbenor.util.loadImage

class ViewHolderSearchResultItem(
    private val binding: ItemSearchResultBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        data: DashboardListItemCarouselItem,
        clickHandler: ((ImageView, DashboardListItemCarouselItem) -> Unit)?
    ) {
        with(itemView) {
            binding.title.text = data.eventTitle
            binding.searchImage.loadImage(data.thumbnailImageUrl)

            // Parts are joined with ", " and empty ones are skipped. A null name with "Perth" and
            // "WA" gives "Perth, WA", and all parts empty gives "".
            var venueText: String? = data.venueName.orEmpty()

            if (!data.venueCity.isNullOrEmpty()) {
                if (!venueText.isNullOrEmpty()) {
                    venueText += ", "
                }
                venueText += data.venueCity
            }
            if (!data.venueState.isNullOrEmpty()) {
                if (!venueText.isNullOrEmpty()) {
                    venueText += ", "
                }
                venueText += data.venueState
            }

            binding.venue.text = venueText

            binding.`when`.text = data.`when`
            // Inside with(itemView) this listener attaches to the whole row, not to the image.
            setOnClickListener {
                clickHandler?.invoke(binding.searchImage,  data)
            }
        }
    }
}
