package ralbenor.com.au.ralbenor.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Dates arrive as ISO-8601 instants ("2025-03-01T08:30:00Z"). Text that is not such a date is shown
 * as it is.
 */
object DateTimeUtils {
    private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX"

    /** The day of the date, at the venue's offset from UTC in hours (9.5 for +09:30). */
    fun formatDate(date: String, venueTimeZone: Float): String {
        val minutes = (venueTimeZone * 60).roundToInt()
        val zone = TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:%02d", minutes / 60, Math.abs(minutes % 60)))
        return format(date, "EEE d MMM yyyy", zone)
    }

    /** The day of the date, in the device's time zone. */
    fun formatDate(date: String): String = format(date, "EEE d MMM yyyy", TimeZone.getDefault())

    /** Day and time of a start, at the offset the start is written with ("...T19:30:00+10:00"). */
    fun getDeliveryDate(startTimestamp: String?): String? = startTimestamp?.let {
        val offset = it.takeLast(6).takeIf { tail -> tail.matches(Regex("[+-]\\d\\d:\\d\\d")) }.orEmpty()
        format(it, "EEE d MMM yyyy, h:mm a", TimeZone.getTimeZone("GMT$offset"))
    }

    private fun format(date: String, outPattern: String, zone: TimeZone): String = try {
        pattern(outPattern, zone).format(pattern(ISO_FORMAT, zone).parse(date)!!)
    } catch (e: ParseException) {
        date
    }

    private fun pattern(pattern: String, zone: TimeZone) =
        SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = zone }
}
