package ralbenor.com.au.ralbenor.braze

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.braze.Braze
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.events.IEventSubscriber
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Follows Braze's content cards while the home screen is resumed, and keeps each card that names a
 * placement (its extra "content") for the list of that placement.
 */
@Singleton
class BrazeContentCardManager @Inject constructor(@ApplicationContext private val context: Context) {

    private val _cards = MutableLiveData<Map<ContentCardPlacement, List<ContentCardItem>>>(emptyMap())

    /** The current cards of each placement. */
    val cards: LiveData<Map<ContentCardPlacement, List<ContentCardItem>>> = _cards

    private val subscriber = object : IEventSubscriber<ContentCardsUpdatedEvent> {
        override fun trigger(event: ContentCardsUpdatedEvent) = onCardsUpdated(event)
    }

    fun resume() {
        Braze.getInstance(context).subscribeToContentCardsUpdates(subscriber)
        Braze.getInstance(context).requestContentCardsRefreshFromCache()
    }

    fun pause() {
        Braze.getInstance(context).removeSingleSubscription(subscriber, ContentCardsUpdatedEvent::class.java)
    }

    /** Braze's update replaces all cards; a card with no known placement or type is left out. */
    fun onCardsUpdated(event: ContentCardsUpdatedEvent) {
        _cards.postValue(event.allCards.mapNotNull { card ->
            val placement = ContentCardPlacement.fromKey(card.extras[ContentCardPlacement.CONTENT_CARD_PLACEMENT_KEY])
            card.toContentCardItem()?.let { item -> placement?.let { it to item } }
        }.groupBy({ it.first }, { it.second }))
    }

    /** The rows with the placement's cards put in at their positions (past the end: last). */
    fun <T> withCards(placement: ContentCardPlacement?, rows: List<T>, toRow: (ContentCardItem) -> T): List<T> {
        val merged = rows.toMutableList()
        cards.value?.get(placement).orEmpty().sortedBy { it.position }.forEach {
            merged.add(it.position.coerceIn(0, merged.size), toRow(it))
        }
        return merged
    }
}
