/*
 * Binds one dashboard row holding a horizontal pager of events and an optional header with the
 * group name and the distance to the user. A full bind builds a new carousel adapter and lays out
 * the row for the tab's display type. A partial bind whose payload includes Boolean true only
 * refreshes the header text. formatDistance turns a distance in metres into a metric or imperial
 * label string.
 */
package ralbenor.com.au.ralbenor.ui.home.adapters.viewholders

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.round
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.databinding.ItemCarouselEventGroupBinding
import ralbenor.com.au.ralbenor.ui.home.DashboardTabFragment
import ralbenor.com.au.ralbenor.ui.home.adapters.DashboardTabCarouselAdapter
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItem
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem

class ViewHolderDashboardListItem(
    val binding: ItemCarouselEventGroupBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        /**
         * Takes metres, as returned by Location.distanceTo. With imperial, 100 m becomes 109.36
         * yd, which rounds to 110 yd; 500 m becomes 546.8 yd, over the 176 yd threshold, so it
         * becomes about 0.31 mi. With metric, 437 m rounds to 440 m and 2500 m becomes 2.5 km.
         */
        fun formatDistance(
            context: Context,
            distance: Float,
            isImperialSystem: Boolean
        ): String {
            return if (isImperialSystem) {
                val distanceInYards = distance * 1.09361

                if (distanceInYards < 176) {
                    context.getString(
                        R.string.map_pin_tag_distance_yards,
                        round(distanceInYards / 10) * 10
                    )
                } else {
                    val distanceInMiles = (distanceInYards / 1760).toFloat()
                    context.getString(R.string.map_pin_tag_distance_miles, distanceInMiles)
                }
            } else {
                if (distance < 1000) {
                    val roundedMetres = round(distance / 10) * 10f
                    context.getString(R.string.map_pin_tag_distance_metres, roundedMetres)
                } else {
                    val distanceInKilometres = distance / 1000
                    context.getString(R.string.map_pin_tag_distance_kilometres, distanceInKilometres)
                }
            }
        }
    }

    /**
     * As an extension, groupName, items and showDistanceForGroup come from the row data, while
     * binding and itemView come from the holder. The distance uses only the first item's venue, so
     * items must be non-empty whenever a location is given and distance is enabled. A null flag
     * counts as false, and a venue without coordinates gives an empty label.
     */
    private fun DashboardListItem.updateDistanceText(
        userLocation: Location?,
        useImperialSystem: Boolean
    ) {
        val distanceString = if (userLocation != null && showDistanceForGroup == true) {
            items[0].getVenueLocation()
                ?.let { venueLocation ->
                    val distance = userLocation.distanceTo(venueLocation)
                    formatDistance(itemView.context, distance, useImperialSystem)
                } ?: ""
        } else {
            ""
        }

        binding.groupName.text = groupName
        binding.distance.text = distanceString
    }

    /**
     * Equal start and end padding with clipToPadding off lets neighbouring pages draw into the
     * padding on each side. The gap between pages is half that padding.
     */
    private fun applyPagerPadding() {
        val padding = itemView.resources.getDimensionPixelSize(R.dimen.carouselDimension6x)

        binding.carousel.setPaddingRelative(padding, 0, padding, 0)
        binding.carousel.pageMargin = padding / 2
        binding.carousel.clipToPadding = false
    }

    fun bind(
        displayType: DashboardTabFragment.DashboardTabType,
        groupByField: String?,
        data: DashboardListItem,
        clickHandler: ((ImageView, DashboardListItemCarouselItem) -> Unit)?,
        userLocation: Location?,
        payloads: List<Any>,
        position: Int,
        isImperialSystem: Boolean
    ) {
        // Only the first Boolean in the payloads counts. If it is true, the carousel adapter is
        // kept and binding returns early. If it is false or there is no Boolean, a full rebind
        // runs.
        if (payloads.isNotEmpty()) {
            val hasDistanceChange = payloads.filterIsInstance<Boolean>().firstOrNull() ?: false
            if(hasDistanceChange) {
                data.updateDistanceText(userLocation, isImperialSystem)
                return
            }
        }

        // A fresh adapter on every full bind drops any pages left from the item this holder showed
        // before.
        binding.carousel.adapter = DashboardTabCarouselAdapter(
            data = data.items,
            clickHandler = clickHandler,
            groupBy = groupByField
        )

        when (displayType) {
            DashboardTabFragment.DashboardTabType.LIST -> {
                binding.groupName.visibility = View.GONE
                binding.distance.visibility = View.GONE

                // List rows get only bottom spacing and no pager side padding.
                val padding = itemView.resources.getDimensionPixelSize(R.dimen.carouselDimension5x)
                itemView.setPaddingRelative(0, 0, 0, padding)
            }
            DashboardTabFragment.DashboardTabType.CAROUSEL -> {
                binding.groupName.visibility = View.GONE
                binding.distance.visibility = View.GONE
                applyPagerPadding()
            }
            DashboardTabFragment.DashboardTabType.GROUPED_CAROUSEL -> {
                // The page index is set from this row's position in the outer list.
                binding.carousel.setCurrentItem(position)
                data.updateDistanceText(userLocation, isImperialSystem)
                applyPagerPadding()
            }
        }
    }
}
