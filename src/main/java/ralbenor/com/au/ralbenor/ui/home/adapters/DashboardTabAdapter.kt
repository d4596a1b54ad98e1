/*
 * Each row is one DashboardListItem, and its view type comes from contentCardViewType of the
 * item's cardItem. Type 0 gets a carousel-group holder, and every other type is built and bound by
 * the content-card helpers. Both bind entry points go through the payload overload, and a full
 * bind passes an empty payload list.
 */
package ralbenor.com.au.ralbenor.ui.home.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ralbenor.com.au.ralbenor.braze.ContentCardItem
import ralbenor.com.au.ralbenor.braze.bindContentCard
import ralbenor.com.au.ralbenor.braze.contentCardViewType
import ralbenor.com.au.ralbenor.braze.createContentCardViewHolder
import ralbenor.com.au.ralbenor.databinding.ItemCarouselEventGroupBinding
import ralbenor.com.au.ralbenor.ui.home.DashboardTabFragment.DashboardTabType
import ralbenor.com.au.ralbenor.ui.home.adapters.viewholders.ViewHolderDashboardListItem
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItem
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem

/** A dashboard tab's event groups, one carousel row each, and its content cards, one row each. */
class DashboardTabAdapter(
    private val groups: List<DashboardListItem>,
    private val displayType: DashboardTabType,
    private val clickHandler: (ImageView, DashboardListItemCarouselItem) -> Unit,
    private val cardClickHandler: ((ContentCardItem) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = groups.size

    override fun getItemViewType(position: Int) = contentCardViewType(groups[position].cardItem)

    /**
     * Only view type 0 is inflated as an event-group row; every other value goes to
     * createContentCardViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = if (viewType == 0) {
        ViewHolderDashboardListItem(ItemCarouselEventGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    } else {
        createContentCardViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        onBindViewHolder(holder, position, emptyList())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val group = groups[position]
        if (holder is ViewHolderDashboardListItem) {
            // Payloads from partial updates are passed to bind unchanged, along with the tab's
            // display type and click handler.
            holder.bind(displayType, null, group, clickHandler, null, payloads, position, false)
        } else {
            // The !! needs every item that reaches a content-card holder to carry a cardItem,
            // which holds as long as a null cardItem maps to view type 0.
            bindContentCard(holder, group.cardItem!!, cardClickHandler)
        }
    }
}
