/*
 * Feeds search results to a RecyclerView through ListAdapter, which diffs each submitted list on a
 * background thread. Rows are matched by web link, and a matched row is rebound only when the
 * items differ by equals. The owner supplies the load-more callback and the click handler, and it
 * sets loading around its page requests.
 */
package ralbenor.com.au.ralbenor.ui.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import ralbenor.com.au.ralbenor.databinding.ItemSearchResultBinding
import ralbenor.com.au.ralbenor.ui.home.adapters.viewholders.ViewHolderSearchResultItem
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem

/**
 * Search results. Showing the last row asks for more with that row's position, unless a request
 * is already loading.
 */
class SearchResultsAdapter(
    private val onLoadMore: (Int) -> Unit,
    private val onItemClick: (View, DashboardListItemCarouselItem) -> Unit
) : ListAdapter<DashboardListItemCarouselItem, ViewHolderSearchResultItem>(DIFF) {

    /**
     * Only the owner sets this; the adapter never resets it. While it is true, binding the last
     * row does not trigger onLoadMore.
     */
    var loading = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolderSearchResultItem(
        ItemSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolderSearchResultItem, position: Int) {
        holder.bind(getItem(position), onItemClick)
        // With 20 items, binding position 19 calls onLoadMore(19). Binding that last row again,
        // for example after scrolling back, calls it again unless loading has been set in the
        // meantime.
        if (position == itemCount - 1 && !loading) onLoadMore(position)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<DashboardListItemCarouselItem>() {
            // Two results with the same webLink count as one row, so a new list that keeps a link
            // animates a change rather than a remove and insert.
            override fun areItemsTheSame(old: DashboardListItemCarouselItem, new: DashboardListItemCarouselItem) =
                old.webLink == new.webLink

            // The items' equals decides whether a matched row needs rebinding.
            override fun areContentsTheSame(old: DashboardListItemCarouselItem, new: DashboardListItemCarouselItem) =
                old == new
        }
    }
}
