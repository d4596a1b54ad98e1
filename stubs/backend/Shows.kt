// Stand-in for the shows endpoints: each dashboard tab's event groups, the paged search and the show images, over shows.json.
package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * A tab's address ends with the show field its groups are made by ("/dashboard/genre"); the
 * search matches the keyword `q` in a show's title, genre, venue or city and answers PAGE_SIZE
 * matches from row `start`.
 */
class Shows(backend: Backend) {
    val shows: List<JsonObject> = JsonParser.parseString(Backend.data("shows.json")).asJsonObject["shows"].asJsonArray
        .map { it.asJsonObject }.sortedBy { it["date"].asString }

    init {
        backend.config["scopeBarItems"].asJsonArray.forEach { item ->
            val url = item.asJsonObject["url"].asString.toHttpUrl()
            backend.route("GET", url.encodedPath) { json(groups(url.pathSegments.last())) }
        }
        backend.route("GET", backend.configPath("searchUrl")) { call ->
            val keyword = call.query("q").orEmpty().lowercase()
            val matches = shows.filter { show ->
                listOf("title", "genre", "venueName", "venueCity").any { show[it].asString.lowercase().contains(keyword) }
            }
            val page = matches.drop(call.query("start")?.toInt() ?: 0).take(PAGE_SIZE)
            json(if (page.isEmpty()) emptyList() else listOf(mapOf("items" to page.map(::item))))
        }
        shows.forEach { show ->
            backend.route("GET", "/images/${show["id"].asString}.png") { image(show["id"].asString) }
        }
    }

    private fun groups(field: String) = shows.groupBy { it[field]?.asString }
        .map { (name, group) -> mapOf("groupName" to name, "showDistanceForGroup" to false, "items" to group.map(::item)) }

    /** A show as the app's carousel item. */
    private fun item(show: JsonObject) = show.deepCopy().apply {
        listOf("title", "id", "genre").forEach { remove(it) }
        addProperty("eventTitle", show["title"].asString)
        addProperty("imageUrl", "https://gateway.example/images/${show["id"].asString}.png")
        addProperty("thumbnailImageUrl", "https://gateway.example/images/${show["id"].asString}.png")
        addProperty("webLink", "https://gateway.example/shows/${show["id"].asString}")
        addProperty("isNative", true)
        addProperty("isWeb", false)
    }

    /** A plain image in a colour of the show's own. */
    private fun image(id: String): MockResponse {
        val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(Color.HSBtoRGB((id.hashCode() % 360) / 360f, 0.5f, 0.8f)); fillRect(0, 0, 160, 90) }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    companion object {
        const val PAGE_SIZE = 3
    }
}
