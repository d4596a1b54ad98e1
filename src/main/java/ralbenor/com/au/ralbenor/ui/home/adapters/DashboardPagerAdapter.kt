package ralbenor.com.au.ralbenor.ui.home.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ralbenor.com.au.ralbenor.persistence.ConfigScopeBarItemEntity
import ralbenor.com.au.ralbenor.ui.home.DashboardTabFragment
import ralbenor.com.au.ralbenor.ui.home.DashboardTabFragment.DashboardTabType

/** One dashboard tab per scope-bar item, titled with the item's title. */
class DashboardPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val tabs = mutableListOf<Pair<ConfigScopeBarItemEntity, DashboardTabType>>()

    fun addTab(item: ConfigScopeBarItemEntity, type: DashboardTabType) {
        tabs.add(item to type)
    }

    fun clearTabs() = tabs.clear()

    fun hasTabs() = tabs.isNotEmpty()

    override fun getCount() = tabs.size

    override fun getItem(position: Int): Fragment = tabs[position].let { (item, type) -> DashboardTabFragment.newInstance(item, type, position) }

    override fun getPageTitle(position: Int): CharSequence = tabs[position].first.title

    // The tabs are rebuilt on every change, so no page is kept in place.
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
