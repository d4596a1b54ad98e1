// Stand-in for the show details endpoint (/shows/<id>): each show of shows.json with its venues and performances from show_details.json.
package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** A performance's buy link names the show, the venue and the performance by their places in the data file. */
class ShowDetails(backend: Backend, shows: Shows) {
    private val details: JsonObject = JsonParser.parseString(Backend.data("show_details.json")).asJsonObject

    init {
        shows.shows.forEach { show ->
            val id = show["id"].asString
            backend.route("GET", "/shows/$id") { json(mapOf("data" to data(id, show["title"].asString))) }
        }
    }

    fun data(id: String, title: String) = details[id].asJsonObject.deepCopy().apply {
        addProperty("title", title)
        this["venues"].asJsonArray.forEachIndexed { v, venue ->
            venue.asJsonObject["performances"].asJsonArray.forEachIndexed { p, performance ->
                performance.asJsonObject.addProperty("buyUrl", "https://gateway.example/buy/$id?venue=$v&performance=$p")
            }
        }
    }
}
