/*
 * Holds the display and link fields for one event. Its venue can also be turned into an Android
 * Location for distance checks.
 */
package ralbenor.com.au.ralbenor.ui.home.model

import android.location.Location

data class DashboardListItemCarouselItem(
    val eventTitle: String?,
    val venueName: String?,
    val venueCity: String?,
    val venueState: String?,
    val `when`: String?,
    val imageUrl: String,
    val thumbnailImageUrl: String?,
    val lat: Double?,
    val `long`: Double?,
    val basicLink: String?,
    val webLink: String?,
    val isNative: Boolean,
    val isWeb: Boolean,
    val date: String,
    val venueTimeZone: Float
) {
    fun getVenueLocation(): Location? {
        // A latitude or longitude of exactly 0.0 counts as missing, just like null. In that case
        // the function returns null and no distance is shown.
        return if (lat != null && `long` != null && lat != 0.0 && `long` != 0.0) {
            Location("VENUE_LOCATION").apply {
                this.latitude = this@DashboardListItemCarouselItem.lat
                this.longitude = this@DashboardListItemCarouselItem.`long`
            }
        } else {
            null
        }
    }
}
