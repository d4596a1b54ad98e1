/*
 * Caches the ticket-share and share-search answers as Gson JSON in SharedPreferences, reads them
 * back as objects, and clears entries by key prefix.
 */
package ralbenor.com.au.ralbenor.persistence

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import ralbenor.com.au.ralbenor.models.TicketShareResponse
import ralbenor.com.au.ralbenor.models.TicketShareSearchResponse

/**
 * Keeps the last ticket answers, so that a failed request can show them.
 */
class TicketPersistence(private val prefs: SharedPreferences) {

    private val gson = Gson()

    /** Clears the cached tickets of one key, or all of them for null. */
    fun clearTicketCache(key: String?) = prefs.edit {
        // Removes every key that starts with ticket_cache plus the given key. With null the prefix
        // is ticket_cache alone, which matches SHARE_RESPONSE (ticket_cache_share_response) but
        // not SHARE_SEARCH, since share_search lacks the prefix.
        prefs.all.keys.filter { it.startsWith(TICKET_CACHE + (key ?: "")) }.forEach { remove(it) }
    }

    fun saveShareResponse(response: TicketShareResponse) =
        prefs.edit { putString(SHARE_RESPONSE, gson.toJson(response)) }

    fun getShareResponse(): TicketShareResponse? =
        prefs.getString(SHARE_RESPONSE, null)?.let { gson.fromJson(it, TicketShareResponse::class.java) }

    fun saveShareSearch(response: TicketShareSearchResponse?) = prefs.edit {
        // A null response removes the entry, so getShareSearch returns null afterwards.
        if (response == null) remove(SHARE_SEARCH) else putString(SHARE_SEARCH, gson.toJson(response))
    }

    fun getShareSearch(): TicketShareSearchResponse? =
        prefs.getString(SHARE_SEARCH, null)?.let { gson.fromJson(it, TicketShareSearchResponse::class.java) }

    companion object {
        const val TICKET_CACHE = "ticket_cache"
        const val SHARE_RESPONSE = TICKET_CACHE + "_share_response"
        const val SHARE_SEARCH = "share_search"
    }
}
