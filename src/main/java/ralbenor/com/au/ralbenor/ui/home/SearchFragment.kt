/*
 * Shows search results for a parent DashboardFragment in a vertical list, with an error view for
 * empty results and a separate empty view. The parent pushes state in through showResults,
 * clearResults, setLoading and setEmptyVisible. The adapter calls back to the parent for the next
 * position and opens a selected result's web link. All of these use the binding and adapter
 * created in onCreateView and onViewCreated, so they must not run before the view exists.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import ralbenor.com.au.ralbenor.databinding.FragmentSearchBinding
import ralbenor.com.au.ralbenor.ui.home.adapters.SearchResultsAdapter
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItemCarouselItem
import ralbenor.com.au.ralbenor.ui.widgets.EventSelected

@AndroidEntryPoint(BaseFragment::class)
class SearchFragment: Hilt_SearchFragment() {

  private lateinit var binding: FragmentSearchBinding
  private lateinit var mAdapter: SearchResultsAdapter

  /**
   * Reading this before onViewCreated throws, because the adapter is lateinit.
   */
  val resultCount: Int
    get() = this.mAdapter.itemCount

  companion object {
    const val DEFAULT_SPAN = 8
  }

  fun clearResults() {
    this.mAdapter.submitList(null)
    this.binding.error.visibility = View.GONE
  }

  fun showResults(items: List<DashboardListItemCarouselItem>?) {
    // Index of the last row before the update, e.g. 20 rows gives 19, so the list scrolls to where
    // the new page begins. Before any results it is -1, and the list stays where it is.
    val lastItemCount = this.mAdapter.itemCount - 1

    this.mAdapter.submitList(items)
    // Null and empty lists both show the error view.
    this.binding.error.visibility = if (items.isNullOrEmpty()) View.VISIBLE else View.GONE

    if (lastItemCount >= 0) this.binding.recyclerview.smoothScrollToPosition(lastItemCount)
  }

  fun setLoading(isLoading: Boolean) {
    mAdapter.loading = isLoading
  }

  fun setEmptyVisible(isVisible: Boolean) {
    this.binding.empty.visibility = if (isVisible) View.VISIBLE else View.GONE
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    this.binding = FragmentSearchBinding.inflate(layoutInflater)

    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The first callback asks the parent to search from position + 1, so this fragment works only
    // when nested in a DashboardFragment. Results without a webLink ignore clicks.
    this.mAdapter = SearchResultsAdapter({ position ->
      (parentFragment as DashboardFragment).search(position + 1)
    }, { _: View, item: DashboardListItemCarouselItem ->
      val webLink = item.webLink ?: return@SearchResultsAdapter
      EventSelected.openUrl(
        this.requireContext(),
        item.eventTitle ?: "",
        url = webLink)
    })
    this.binding.recyclerview.adapter = this.mAdapter
    this.binding.recyclerview.layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
    ViewCompat.setNestedScrollingEnabled(this.binding.recyclerview, false)
  }
}
