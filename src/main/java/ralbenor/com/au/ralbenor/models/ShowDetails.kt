package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The body of getShowDetails. Every field has a default, so Gson can build it from any subset.
 */
@Keep
data class ShowDetails(
    @SerializedName("data")
    val data: Data? = null
) {
    @Keep
    data class Data(
        @SerializedName("title")
        val title: String? = null,

        @SerializedName("description")
        val description: String? = null,

        @SerializedName("venues")
        val venues: List<Venue> = emptyList()
    ) {
        @Keep
        data class Venue(
            @SerializedName("name")
            val name: String? = null,

            @SerializedName("city")
            val city: String? = null,

            @SerializedName("performances")
            val performances: List<Performance> = emptyList()
        ) {
            /** Earliest first; startTimestamp is ISO-8601 with the venue's offset. */
            fun sortedPerformances(): List<Performance> = performances.sortedBy { it.startTimestamp }

            fun venueDescription(): String = listOfNotNull(name, city).joinToString(", ")

            @Keep
            data class Performance(
                @SerializedName("startTimestamp")
                val startTimestamp: String? = null,

                /** "True" when whenField is shown instead of the formatted start. */
                @SerializedName("use_when_dates")
                val use_when_dates: String? = null,

                @SerializedName("when")
                val whenField: String? = null,

                @SerializedName("buyUrl")
                val buyUrl: String? = null
            )
        }
    }
}
