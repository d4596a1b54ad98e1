/*
 * Binds one event card inside a group's carousel, showing the title, image, venue and time. The
 * caller's grouping field picks the layout: "date" grouping builds "name, city" and a date line,
 * while any other value shows the raw venue and time. In that other mode, blank fields are hidden.
 */
package ralbenor.com.au.ralbenor.ui.home.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.databinding.ItemCarouselEventBinding
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem
import ralbenor.com.au.ralbenor.util.DateTimeUtils
import ralbenor.com.au.ralbenor.util.loadImage

class ViewHolderDashboardCarouselItem(
    private val binding: ItemCarouselEventBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        data: DashboardListItemCarouselItem,
        clickHandler: ((ImageView, DashboardListItemCarouselItem) -> Unit)?,
        groupedByField: String?
    ) {
        binding.title.text = data.eventTitle
        binding.carouselItemImage.loadImage(data.imageUrl)

        // Only an exact "date" selects the composed layout; null or any other value falls through
        // to the raw-field branch.
        val isGroupedByDate = groupedByField == "date"

        if (isGroupedByDate) {
            // Construct venue text from separate fields
            val venueName = data.venueName
            val venueCity = data.venueCity
            // Name "Arena" and city "Perth" give "Arena, Perth", city alone gives "Perth", and a
            // blank city gives the name as is, which may be null.
            val venueText = if (!venueCity.isNullOrBlank()) {
                if (venueName.isNullOrBlank()) venueCity else "$venueName, ${data.venueCity}"
            } else {
                venueName
            }
            binding.venue.text = venueText

            val formattedDate = DateTimeUtils.formatDate(data.date, data.venueTimeZone)

            // Keep only the part after the dash, empty when there is none
            val formattedWhen = data.`when`
                ?.substringAfter('-', "")
            // A `when` of "Fri - 7:30pm" leaves " 7:30pm", giving "<date> - 7:30pm"; with no dash
            // the suffix is empty and only the formatted date shows.
            val whenText = if (!formattedWhen.isNullOrBlank()) {
                "$formattedDate -$formattedWhen"
            } else {
                formattedDate
            }
            binding.`when`.text = whenText

            // Views are set visible again because a recycled holder may have hidden them in the
            // other branch.
            binding.venue.visibility = View.VISIBLE
            binding.`when`.visibility = View.VISIBLE
        } else {
            binding.venue.text = data.venueName
            binding.`when`.text = data.`when`

            // The venue is also hidden when rows are grouped by "venue_name", even if the name is
            // present.
            val shouldHideVenue = data.venueName.isNullOrBlank() || groupedByField == "venue_name"
            binding.venue.visibility = if (shouldHideVenue) View.GONE else View.VISIBLE
            binding.`when`.visibility = if (data.`when`.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        // The listener is replaced on each bind, so the handler always receives this bind's item
        // and image view.
        binding.root.setOnClickListener {
            clickHandler?.invoke(binding.carouselItemImage,  data)
        }
    }
}
