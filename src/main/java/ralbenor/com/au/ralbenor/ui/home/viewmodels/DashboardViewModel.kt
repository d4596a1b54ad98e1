/*
 * Holds the dashboard's tab list and runs the keyword search, publishing results as LiveData
 * resources. A search builds its URL from the configured search address, cancels any earlier
 * request, posts loading, and fetches on an IO thread. On the main thread it either replaces or
 * extends the accumulated result list and posts it as success, or posts the error. Each request is
 * also registered with the base class's disposables.
 */
package ralbenor.com.au.ralbenor.ui.home.viewmodels

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import ralbenor.com.au.ralbenor.api.ShowsService
import ralbenor.com.au.ralbenor.core.viewmodels.AbstractViewModel
import ralbenor.com.au.ralbenor.core.viewmodels.ErrorResource
import ralbenor.com.au.ralbenor.core.viewmodels.LoadingResource
import ralbenor.com.au.ralbenor.core.viewmodels.Resource
import ralbenor.com.au.ralbenor.core.viewmodels.SuccessResource
import ralbenor.com.au.ralbenor.persistence.ConfigScopeBarItemEntity
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.ui.home.DashboardTabFragment.DashboardTabType
import ralbenor.com.au.ralbenor.ui.home.model.DashboardListItem

/**
 * The dashboard's tabs (the config's scope-bar items) and its search. A search of rowsCount > 0 asks
 * for the rows after those already shown and adds them to the results.
 */
class DashboardViewModel(
    private val configRepository: ConfigRepository,
    private val showsService: ShowsService
) : AbstractViewModel() {

    /** Read from the stored config when first observed, after the splash has loaded it. */
    val scopeBarItems: LiveData<List<ConfigScopeBarItemEntity>> by lazy {
        // The lazy block runs once, so this LiveData keeps that first snapshot and never updates.
        MutableLiveData(configRepository.getScopeBarItems())
    }

    private val _searchResults = MutableLiveData<Resource<List<DashboardListItem>>>()
    val searchResults: LiveData<Resource<List<DashboardListItem>>> = _searchResults

    private var tabType = DashboardTabType.LIST
    /**
     * Rows gathered across pages. A search with rowsCount 0 replaces them, any other count appends
     * the new page. An error leaves them as they were.
     */
    private var results = emptyList<DashboardListItem>()
    private var searchRequest: Disposable? = null

    fun setTabType(type: DashboardTabType) {
        tabType = type
    }

    fun search(keyword: String, rowsCount: Int) {
        // For keyword "jazz" and rowsCount 20, this adds q=jazz and start=20 to the configured
        // URL; appendQueryParameter encodes the keyword.
        val url = Uri.parse(configRepository.getConfigValue(SEARCH_URL_KEY)).buildUpon()
            .appendQueryParameter("q", keyword)
            .appendQueryParameter("start", rowsCount.toString())
            .build().toString()
        // Disposing the earlier request first means only the latest search can deliver, so a slow
        // older page cannot overwrite or append to newer results.
        searchRequest?.dispose()
        // setValue must run on the main thread, so search has to be called from there.
        _searchResults.value = LoadingResource
        searchRequest = showsService.searchByUrl(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                results = if (rowsCount == 0) page else results + page
                // The whole accumulated list is posted, not only the new page.
                _searchResults.value = SuccessResource(results)
            }, { _searchResults.value = ErrorResource(it) })
            .also { addDisposable(it) }
    }

    companion object {
        const val SEARCH_URL_KEY = "searchUrl"
    }
}
