/*
 * Shows a dashboard of pager tabs built from scope-bar config items, and a search mode that swaps
 * the header for a search field backed by a child SearchFragment. Config items observed from
 * DashboardViewModel rebuild the pager adapter; a tab index asked for before any tabs exist waits
 * in pendingTabOpen until the next rebuild. Clicking or focusing the field enters search mode,
 * while back, cancel, losing focus or being shown again leaves it; each path goes through
 * setSearchMode and then updateSearchUi. Queries go to viewModel.search, and the searchResults
 * stream drives the child fragment's loading, empty and result states.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import dagger.hilt.android.AndroidEntryPoint
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.core.viewmodels.ErrorResource
import ralbenor.com.au.ralbenor.core.viewmodels.LoadingResource
import ralbenor.com.au.ralbenor.core.viewmodels.SuccessResource
import ralbenor.com.au.ralbenor.databinding.FragmentTabDashboardBinding
import ralbenor.com.au.ralbenor.persistence.ConfigScopeBarItemEntity
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.Analytics
import ralbenor.com.au.ralbenor.ui.home.DashboardTabFragment.DashboardTabType
import ralbenor.com.au.ralbenor.ui.home.adapters.DashboardPagerAdapter
import ralbenor.com.au.ralbenor.ui.home.viewmodels.DashboardViewModel
import ralbenor.com.au.ralbenor.util.TextWatcherAdapter
import ralbenor.com.au.ralbenor.util.closeKeyboard
import ralbenor.com.au.ralbenor.util.openKeyboard
import java.util.Locale
import javax.inject.Inject

@AndroidEntryPoint(BaseBindingFragment::class)
class DashboardFragment : Hilt_DashboardFragment<FragmentTabDashboardBinding>() {

    /**
     * Used in onViewCreated to build a DashboardViewModel scoped to this fragment.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var configRepository: ConfigRepository

    private lateinit var viewModel: DashboardViewModel
    private lateinit var adapter: DashboardPagerAdapter
    /**
     * One shared instance, so it can be detached and reattached by lifecycle callbacks and
     * setSearchMode; it is assigned in onViewCreated.
     */
    private lateinit var focusChangeListener: View.OnFocusChangeListener

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentTabDashboardBinding
        get() = FragmentTabDashboardBinding::inflate

    /**
     * Returns true when back only closed search mode, and false so the host handles back
     * otherwise.
     */
    override fun onBackPressed(): Boolean? {
        if (isSearchVisible()) {
            setSearchMode(false)
            return true
        }
        return false
    }

    /**
     * On being shown again with a live binding, leaves any open search, restores the app bar and
     * pager, and reattaches the focus listener detached in onPause.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden && isBindingInitialized()) {
            if (getSearchFragment() != null) {
                setSearchMode(false)
            }
            binding.context.visibility = View.VISIBLE
            binding.viewPagerMainLayout.visibility = View.VISIBLE
            binding.searchEditText.onFocusChangeListener = focusChangeListener
        }
    }

    override fun onPause() {
        super.onPause()
        // Detached while paused so focus changes cannot toggle search mode; onResume reattaches it,
        // and so does onHiddenChanged when the fragment is shown again.
        binding.searchEditText.onFocusChangeListener = null
    }

    override fun onResume() {
        super.onResume()
        binding.searchEditText.onFocusChangeListener = focusChangeListener
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward the result to the child fragments
        childFragmentManager.fragments.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = DashboardPagerAdapter(childFragmentManager)
        binding.viewPagerMainLayout.adapter = adapter
        // Keeps two pages on each side of the current one alive in the pager.
        binding.viewPagerMainLayout.offscreenPageLimit = 2

        binding.tabs.setupWithViewPager(binding.viewPagerMainLayout)

        binding.btnSearch.setOnClickListener(this::onSearchButtonClick)

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(DashboardViewModel::class.java)
        // Needs viewModel, so it must come after the line above.
        observeScopeBarItems()
        ralbenorActivity?.updateToolbar()

        // Every state closes the keyboard. Each search-fragment call is skipped when no search
        // fragment is attached.
        viewModel.searchResults.observe(viewLifecycleOwner) { result ->
            when (result) {
                is LoadingResource -> {
                    binding.searchEditText.closeKeyboard()
                    // While loading, a search fragment that holds zero results shows its empty
                    // state; one that already has results shows its loading indicator.
                    if (getSearchFragment()?.resultCount == 0) getSearchFragment()?.setEmptyVisible(true)
                    else getSearchFragment()?.setLoading(true)
                }

                is SuccessResource -> {
                    binding.searchEditText.closeKeyboard()
                    getSearchFragment()?.setEmptyVisible(false)
                    getSearchFragment()?.setLoading(false)
                    // Result groups are flattened into one list, so groups of 3 and 2 items show 5
                    // rows; an empty group list passes null.
                    if (result.data.isNotEmpty()) {
                        val items = result.data.flatMap { it.items }
                        getSearchFragment()?.showResults(items)
                    } else {
                        getSearchFragment()?.showResults(null)
                    }
                }

                is ErrorResource -> {
                    binding.searchEditText.closeKeyboard()
                    getSearchFragment()?.setEmptyVisible(false)
                    getSearchFragment()?.setLoading(false)
                    // An error with no error object only clears the loading and empty states.
                    result.error?.let {
                        ralbenorActivity?.showError(it)
                    }
                }
            }
        }

        // The view model starts on the LIST tab type.
        viewModel.setTabType(DashboardTabType.LIST)

        focusChangeListener = View.OnFocusChangeListener(this::onFocusChange)
        binding.searchEditText.onFocusChangeListener = focusChangeListener

        binding.searchEditText.setOnClickListener(this::onSearchFieldClick)

        binding.searchEditText.addTextChangedListener(object : TextWatcherAdapter {
            override fun afterTextChanged(editable: Editable?) {
                // The clear button hides only for an empty, non-null editable; a null editable
                // leaves it visible.
                binding.btnClear.visibility = if (editable != null && editable.isEmpty()) View.GONE else View.VISIBLE
                super.afterTextChanged(editable)
            }
        })

        binding.searchEditText.setOnEditorActionListener(this::onEditorAction)

        binding.btnClear.setOnClickListener(this::onClearClick)

        binding.btnCancel.setOnClickListener(this::onCancelClick)
    }

    private fun onSearchButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        if (isSearchVisible()) {
            // Starts a new search from row 0, and only while search mode is showing.
            search(0)
        }
    }

    private fun onSearchFieldClick(@Suppress("UNUSED_PARAMETER") view: View) {
        setSearchMode(true)
    }

    private fun onClearClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Text is cleared but search mode stays on, with the keyboard reopened.
        binding.searchEditText.text?.clear()
        binding.searchEditText.openKeyboard()
    }

    private fun onCancelClick(@Suppress("UNUSED_PARAMETER") view: View) {
        Analytics.trackButton(Analytics.ButtonType.SEARCH_CANCEL)
        // Reuses back handling, so cancel closes search only if it is visible.
        onBackPressed()
    }

    private fun observeScopeBarItems() {

        binding.progress.visibility = View.GONE
        viewModel.scopeBarItems.observe(viewLifecycleOwner) { items ->
            bindScopeBarItems(items)
        }
    }

    /**
     * Both checks are needed: the fragment can be attached while its container is hidden.
     */
    private fun isSearchVisible() = getSearchFragment() != null && binding.searchFragmentContainer.visibility == View.VISIBLE

    private fun getSearchFragment(): SearchFragment? {
        // Found by the same tag that setSearchFragmentShown adds it under.
        return childFragmentManager.fragments.firstOrNull { it.tag == "searchFragmentTag" } as SearchFragment?
    }

    private fun setAppBarExpanded(expanded: Boolean) {
        getAppBarLayout()?.let {
            it.setExpanded(expanded, true)
            // Tabs show only when expanding outside search mode; updateSearchUi runs first, so
            // isSearchVisible already reflects the new mode.
            binding.tabs.visibility = if (expanded && !isSearchVisible()) View.VISIBLE else View.GONE
        }
    }

    private fun setSearchFragmentShown(show: Boolean) {
        // Committed at once, so a second call before the next main-loop pass (focus gained
        // while entering search mode) finds the fragment and adds no other.
        if (show && getSearchFragment() == null) {
            childFragmentManager.beginTransaction().apply {
                add(R.id.searchFragmentContainer, SearchFragment(), "searchFragmentTag")
                commitNow()
            }
        } else if (!show) {
            getSearchFragment()?.let { searchFragment ->
                childFragmentManager.beginTransaction().apply {
                    remove(searchFragment)
                    commitNow()
                }
            }
        }
    }

    /**
     * Falls back to looking the view up by id when the binding gives no app bar.
     */
    private fun getAppBarLayout(): AppBarLayout? = binding.context ?: getView()?.findViewById<AppBarLayout>(R.id.context)

    /**
     * Always returns true, consuming every editor action; only the IME search action with
     * non-empty text clears old results and searches from row 0.
     */
    private fun onEditorAction(@Suppress("UNUSED_PARAMETER") tv: TextView, actionId: Int, @Suppress("UNUSED_PARAMETER") event: KeyEvent?): Boolean {
        // Keyboard Search button
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (binding.searchEditText.text?.isNotEmpty() == true) {
                getSearchFragment()?.clearResults()
                search(0)
            }
        }
        return true
    }

    private fun onFocusChange(@Suppress("UNUSED_PARAMETER") v: View, hasFocus: Boolean) {
        setSearchMode(hasFocus)
    }

    /**
     * Applies at once if the root view is laid out with no layout pending; otherwise it waits for
     * the next layout pass through a listener that removes itself after one call. With no view,
     * nothing happens. The focus listener is detached first so the UI change cannot re-enter
     * through onFocusChange; updateSearchUi attaches it again.
     */
    fun setSearchMode(on: Boolean, query: String = "") {
        view?.run {
            if (isLaidOut && !isLayoutRequested) {
                binding.searchEditText.onFocusChangeListener = null
                updateSearchUi(on, query)
                setAppBarExpanded(!on)
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        view.removeOnLayoutChangeListener(this)
                        binding.searchEditText.onFocusChangeListener = null
                        updateSearchUi(on, query)
                        setAppBarExpanded(!on)
                    }
                })
            }
        }
    }

    /**
     * Rebuilds every tab from scratch. An item's type is lowercased and kept only if some
     * DashboardTabType key equals it, so type "Foo" becomes "foo" and is dropped when no key is
     * "foo".
     */
    private fun bindScopeBarItems(items: List<ConfigScopeBarItemEntity>) {
        adapter.clearTabs()

        items.forEach { item ->
            val type = enumValues<DashboardTabType>().firstOrNull {
                it.key == item.type.lowercase(Locale.getDefault())
            }
            type?.let {
                adapter.addTab(item, it)
            }
        }
        adapter.notifyDataSetChanged()

        // A tab asked for before tabs existed is selected only after notifyDataSetChanged, then
        // forgotten.
        pendingTabOpen?.let {
            selectTab(it)
            pendingTabOpen = null
        }
    }

    /**
     * With no tabs and an empty pager the index is stored and applied by the next
     * bindScopeBarItems.
     */
    fun selectTab(tab: Int) {
        if (!adapter.hasTabs() && binding.viewPagerMainLayout.childCount == 0) {
            pendingTabOpen = tab
        } else {
            binding.viewPagerMainLayout.setCurrentItem(tab, true)
        }
    }

    /**
     * Logs the keyword to Analytics as a search page event, then asks the view model for results;
     * rowsCount is passed through, and callers here pass 0.
     */
    fun search(rowsCount: Int) {
        val keyword = binding.searchEditText.text.toString()
        Analytics.trackPage(Analytics.PageType.SEARCH, Bundle().apply {
            putString("keyword", keyword)
        })
        viewModel.search(keyword, rowsCount)
    }

    /**
     * Tab index waiting for tabs to exist; null when nothing is pending.
     */
    private var pendingTabOpen: Int? = null

    private fun updateSearchUi(search: Boolean, text: String) {
        // The fragment is added or removed first, so later isSearchVisible checks see the new
        // state.
        setSearchFragmentShown(search)

        binding.searchFragmentContainer.visibility = if (search) View.VISIBLE else View.GONE
        binding.btnCancel.visibility = if (search) View.VISIBLE else View.GONE
        binding.logo.visibility = if (!search) View.VISIBLE else View.GONE
        // The search button only reacts while in search mode, matching the check in
        // onSearchButtonClick.
        binding.btnSearch.isClickable = search

        binding.searchEditText.run {
            // Outside search mode the field cannot take focus, so a tap reaches
            // onSearchFieldClick, which enters search mode.
            isFocusable = search
            isFocusableInTouchMode = search

            (layoutParams as ConstraintLayout.LayoutParams).let { lp ->
                lp.endToStart = if (search) R.id.btnCancel else R.id.btnSearch
                // Assigned back so the new end constraint takes effect: the field ends at the
                // cancel button in search mode and at the search button otherwise.
                layoutParams = lp
            }

            onFocusChangeListener = focusChangeListener

            if (search) {
                requestFocus()
                openKeyboard()
                // A given query is put in the field with the cursor at its end; an empty one
                // leaves the current text.
                if (text.isNotEmpty()) {
                    setText(text)
                    setSelection(text.length)
                }
            } else {
                // Leaving search mode drops shown results, the typed text and the keyboard.
                getSearchFragment()?.clearResults()
                this.text?.clear()
                closeKeyboard()
            }
        }
    }
}
