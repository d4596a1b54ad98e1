/*
 * Reads its url, type and position from the arguments that newInstance sets, fetches the tab's
 * groups on the io scheduler and draws them on the main thread. Both the fetch result and each
 * content-card change redraw through showGroups, which builds a new adapter every time and does
 * nothing until the groups have arrived. The fetch is disposed when the view is destroyed.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import ralbenor.com.au.ralbenor.api.ShowsService
import ralbenor.com.au.ralbenor.braze.BrazeContentCardManager
import ralbenor.com.au.ralbenor.braze.ContentCardPlacement
import ralbenor.com.au.ralbenor.databinding.FragmentDashboardTabBinding
import ralbenor.com.au.ralbenor.persistence.ConfigScopeBarItemEntity
import ralbenor.com.au.ralbenor.ui.home.adapters.DashboardTabAdapter
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItem
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem
import ralbenor.com.au.ralbenor.ui.widgets.EventSelected

/**
 * One dashboard tab: the event groups fetched from its scope-bar item's address, drawn in the form
 * its type names.
 */
@AndroidEntryPoint(BaseBindingFragment::class)
class DashboardTabFragment : Hilt_DashboardTabFragment<FragmentDashboardTabBinding>() {

    /**
     * The arguments store the constant's name, such as GROUPED_CAROUSEL, not its key, and valueOf
     * throws for any other string.
     */
    enum class DashboardTabType(val key: String) {
        LIST("list"),
        CAROUSEL("carousel"),
        GROUPED_CAROUSEL("grouped_carousel")
    }

    @Inject
    lateinit var showsService: ShowsService

    @Inject
    lateinit var brazeContentCardManager: BrazeContentCardManager

    /**
     * Kept so that onDestroyView can dispose the fetch.
     */
    private var request: Disposable? = null
    /**
     * Null until the fetch succeeds, and showGroups ignores card updates until then.
     */
    private var groups: List<DashboardListItem>? = null

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentDashboardTabBinding =
        FragmentDashboardTabBinding::inflate

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both the !! and valueOf throw if the fragment was not created through newInstance.
        val type = DashboardTabType.valueOf(requireArguments().getString(ARG_TYPE)!!)
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        request = showsService.getShows(requireArguments().getString(ARG_URL)!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ groups ->
                this.groups = groups
                showGroups(type)
            }, { ralbenorActivity?.showError(it) })
        // Observed with the view's lifecycle owner, so it stops at onDestroyView; a card change
        // that comes before the groups does nothing.
        brazeContentCardManager.cards.observe(viewLifecycleOwner) { showGroups(type) }
    }

    /** The tab's groups with the content cards of its placement (by its place: featured, nearby, upcoming). */
    private fun showGroups(type: DashboardTabType) {
        val groups = groups ?: return
        // Positions 0, 1 and 2 give FEATURED, NEARBY and UPCOMING; any later position gives a null
        // placement.
        val placement = DASHBOARD_PLACEMENTS.getOrNull(requireArguments().getInt(ARG_POSITION))
        // Cards found by withCards are wrapped as DashboardListItems with only cardItem set, which
        // DashboardTabAdapter draws as card rows. Card taps reach handleContentCard only when the
        // host is a HomeActivity; otherwise nothing happens.
        binding.list.adapter = DashboardTabAdapter(
            brazeContentCardManager.withCards(placement, groups) { DashboardListItem(cardItem = it) }, type, ::onEventClick
        ) { (activity as? HomeActivity)?.handleContentCard(it) }
    }

    override fun onDestroyView() {
        // Disposing here keeps a late result from redrawing through a view that no longer exists.
        request?.dispose()
        super.onDestroyView()
    }

    private fun onEventClick(@Suppress("UNUSED_PARAMETER") image: ImageView, item: DashboardListItemCarouselItem) {
        // Items without a webLink do nothing when tapped.
        item.webLink?.let { EventSelected.openUrl(requireContext(), item.eventTitle ?: "", url = it) }
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TYPE = "type"
        private const val ARG_POSITION = "position"
        private val DASHBOARD_PLACEMENTS =
            listOf(ContentCardPlacement.FEATURED, ContentCardPlacement.NEARBY, ContentCardPlacement.UPCOMING)

        /**
         * The position chooses the content-card placement; DashboardPagerAdapter passes the tab's
         * index in the pager.
         */
        fun newInstance(item: ConfigScopeBarItemEntity, type: DashboardTabType, position: Int) = DashboardTabFragment().apply {
            arguments = bundleOf(ARG_URL to item.url, ARG_TYPE to type.name, ARG_POSITION to position)
        }
    }
}
