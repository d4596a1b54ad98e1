// Stand-in for the show page that a show link names by its code (showsUrl?sh=<id>): the same details as /shows/<id>.
package stubs.backend

class ShowLinks(backend: Backend, shows: Shows, showDetails: ShowDetails) {
    init {
        backend.route("GET", backend.configPath("showsUrl")) { call ->
            val show = shows.shows.firstOrNull { it["id"].asString == call.query("sh") } ?: return@route failure(404, "No such show")
            json(mapOf("data" to showDetails.data(show["id"].asString, show["title"].asString)))
        }
    }
}
