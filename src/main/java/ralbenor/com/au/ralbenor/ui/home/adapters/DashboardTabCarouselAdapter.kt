/*
 * Gives a ViewPager one page per carousel item. Each page is inflated fresh, bound through the
 * view holder with the shared click handler and groupBy value, then added to the container. The
 * page's root view is itself the key object the pager gets back, so an identity check matches a
 * page to its key, and removal casts that key back to a view.
 */
package ralbenor.com.au.ralbenor.ui.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import ralbenor.com.au.ralbenor.databinding.ItemCarouselEventBinding
import ralbenor.com.au.ralbenor.ui.home.adapters.viewholders.ViewHolderDashboardCarouselItem
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem

/** The events of one group, a page each. */
class DashboardTabCarouselAdapter(
    private val data: List<DashboardListItemCarouselItem>,
    private val clickHandler: ((ImageView, DashboardListItemCarouselItem) -> Unit)?,
    private val groupBy: String?
) : PagerAdapter() {

    override fun getCount() = data.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false because the next steps add the root to the container explicitly,
        // so it is attached once.
        val binding = ItemCarouselEventBinding.inflate(LayoutInflater.from(container.context), container, false)
        ViewHolderDashboardCarouselItem(binding).bind(data[position], clickHandler, groupBy)
        container.addView(binding.root)
        return binding.root
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
