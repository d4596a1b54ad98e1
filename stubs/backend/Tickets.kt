// Stand-in for the tickets endpoints: the users' orders and tickets (tickets.json) with their share state, share, share actions, transfer and refund.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.mockwebserver.MockResponse

/**
 * An owner shares a ticket to a contact (REQUESTED); the user with that e-mail address sees it as
 * incoming and takes it with a transfer that carries the share's salt (ACCEPTED). The owner cancels
 * a requested share or recalls an accepted one; the holder gives an accepted one back.
 */
class Tickets(backend: Backend, private val shows: Shows) {
    private val users = JsonParser.parseString(Backend.data("users.json")).asJsonObject["users"].asJsonArray.map { it.asJsonObject }
    private val orders = JsonParser.parseString(Backend.data("tickets.json")).asJsonObject["orders"].asJsonArray.map { it.asJsonObject }
    private val accounts = backend.accounts

    init {
        val base = backend.configPath("ticketsUrl")
        backend.route("GET", base) { call -> signedIn(call) { user -> json(list(user)) } }
        backend.route("POST", "$base/share/") { call ->
            owned(call) { ticket ->
                val shareTo = call.json()["shareTo"]?.asString.orEmpty()
                when {
                    ticket.has("share") -> errorIn200("This ticket is already shared.")
                    ticket["shareable"]?.asBoolean != true || status(ticket) != "ACTIVE" -> errorIn200("This ticket cannot be shared.")
                    shareTo.isBlank() -> errorIn200("Say whom to share the ticket with.")
                    else -> {
                        ticket.add("share", JsonObject().apply {
                            addProperty("status", "REQUESTED")
                            addProperty("contact", shareTo)
                            addProperty("salt", mint())
                        })
                        noContent()
                    }
                }
            }
        }
        backend.route("POST", "$base/share/cancel/") { call -> owned(call) { unshare(call, it, "REQUESTED", it.getAsJsonObject("share")?.get("contact")?.asString) } }
        backend.route("POST", "$base/share/recall/") { call -> owned(call) { unshare(call, it, "ACCEPTED", it.getAsJsonObject("share")?.get("contact")?.asString) } }
        backend.route("POST", "$base/share/giveback/") { call ->
            incoming(call) { ticket -> unshare(call, ticket, "ACCEPTED", owner(orders.first { ticket in it["tickets"].asJsonArray })["emailAddress"].asString) }
        }
        backend.route("POST", "$base/transfer/") { call ->
            incoming(call) { ticket ->
                val share = ticket.getAsJsonObject("share")
                if (share["status"].asString != "REQUESTED" || share["salt"].asString != call.field("salt")) {
                    errorIn200("This ticket cannot be transferred.")
                } else {
                    share.addProperty("status", "ACCEPTED")
                    noContent()
                }
            }
        }
        backend.route("POST", "$base/refund/") { call ->
            signedIn(call) { user ->
                val ticket = own(user).firstOrNull { it.second["id"].asString == call.json()["ticketId"]?.asString }?.second
                when {
                    ticket == null -> errorIn200("No such ticket.")
                    ticket["refundable"]?.asBoolean != true || status(ticket) != "ACTIVE" || ticket.has("share") ->
                        errorIn200("This ticket cannot be refunded.")
                    else -> {
                        ticket.addProperty("status", "RETURNED")
                        ticket.addProperty("returnDate", LocalDate.now().format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)))
                        json(mapOf("ticketId" to ticket["id"].asString, "status" to "RETURNED"))
                    }
                }
            }
        }
    }

    /** The user's own tickets as the owner sees them, then the ones shared to them as the holder sees them. */
    private fun list(user: JsonObject): JsonObject {
        val mine = own(user).map { (order, ticket) ->
            order to view(order, ticket).apply {
                ticket.getAsJsonObject("share")?.let { share ->
                    add("shareStatus", JsonObject().apply {
                        addProperty("status", share["status"].asString)
                        add("customerDetails", person(share["contact"].asString))
                    })
                }
            }
        }
        val received = incoming(user).map { (order, ticket) ->
            val share = ticket.getAsJsonObject("share")
            val accepted = share["status"].asString == "ACCEPTED"
            order to view(order, ticket).apply {
                listOf("refundable", "shareable", "restricted").forEach { remove(it) }
                addProperty("status", if (accepted) "ACTIVE" else "AWAITING_DELIVERY")
                addProperty("collectable", false)
                if (!accepted) addProperty("salt", share["salt"].asString)
                add("shareStatus", JsonObject().apply { addProperty("status", share["status"].asString) })
                add("customerDetails", person(owner(order)["emailAddress"].asString))
            }
        }
        val all = mine + received
        return JsonObject().apply {
            add("tickets", JsonArray().apply { all.forEach { add(it.second) } })
            add("orders", JsonArray().apply {
                all.map { it.first }.distinct().forEach { order ->
                    add(order.deepCopy().apply {
                        remove("tickets")
                        if (order !in mine.map { it.first }) listOf("hasTicketsToAdd", "addTicketsAllowed").forEach { remove(it) }
                    })
                }
            })
        }
    }

    /** A ticket with its order, date and event, and without its share. */
    private fun view(order: JsonObject, ticket: JsonObject) = ticket.deepCopy().apply {
        remove("share")
        val show = shows.shows.first { it["id"].asString == order["show"].asString }
        addProperty("orderId", order["orderId"].asString)
        addProperty("date", show["date"].asString)
        add("productDetails", JsonObject().apply {
            addProperty("title", show["title"].asString)
            addProperty("subtitle", "${show["venueName"].asString}, ${show["venueCity"].asString}")
            addProperty("imageUrl", "https://gateway.example/images/${show["id"].asString}.png")
            addProperty("eventUrl", "https://gateway.example/shows/${show["id"].asString}")
        })
    }

    /** The person a contact names: a known user with their name, else the contact alone. */
    private fun person(contact: String) = JsonObject().apply {
        addProperty("contact", contact)
        users.firstOrNull { it["emailAddress"].asString.equals(contact, ignoreCase = true) }?.let {
            addProperty("firstName", it["firstName"].asString)
            addProperty("lastName", it["lastName"].asString)
        }
        if ('@' in contact) addProperty("email", contact)
    }

    /** Ends a share in the expected state; the call names the share's other party as its shareTo. */
    private fun unshare(call: Call, ticket: JsonObject, expected: String, party: String?): MockResponse {
        val share = ticket.getAsJsonObject("share")
        return if (share?.get("status")?.asString != expected || !call.json()["shareTo"]?.asString.equals(party, ignoreCase = true)) {
            errorIn200("This ticket has no such share.")
        } else {
            ticket.remove("share")
            noContent()
        }
    }

    private fun status(ticket: JsonObject) = ticket["status"]?.asString ?: "ACTIVE"

    private fun owner(order: JsonObject) = users.first { it["customerId"].asLong == order["customerId"].asLong }

    private fun tickets() = orders.flatMap { order -> order["tickets"].asJsonArray.map { order to it.asJsonObject } }

    private fun own(user: JsonObject) = tickets().filter { it.first["customerId"].asLong == user["customerId"].asLong }

    private fun incoming(user: JsonObject) = tickets().filter {
        it.second.getAsJsonObject("share")?.get("contact")?.asString.equals(user["emailAddress"].asString, ignoreCase = true)
    }

    private fun signedIn(call: Call, answer: (JsonObject) -> MockResponse) =
        accounts.user(call)?.let(answer) ?: failure(401, "Unauthorized")

    private fun owned(call: Call, answer: (JsonObject) -> MockResponse) = signedIn(call) { user ->
        own(user).firstOrNull { it.second["id"].asString == call.query("ticketId") }?.let { answer(it.second) }
            ?: errorIn200("No such ticket.")
    }

    private fun incoming(call: Call, answer: (JsonObject) -> MockResponse) = signedIn(call) { user ->
        incoming(user).firstOrNull { it.second["id"].asString == call.query("ticketId") }?.let { answer(it.second) }
            ?: errorIn200("No such ticket.")
    }
}
