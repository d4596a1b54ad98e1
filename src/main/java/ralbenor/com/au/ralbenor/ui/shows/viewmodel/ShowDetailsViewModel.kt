/*
 * Loads one show's details and keeps the user's venue and performance choice as Compose state that
 * the details screen reads. loadShowDetails records the caller's link, title and image, sets
 * loading and fetches on an IO thread. On the main thread it selects the first venue before
 * publishing success, so the screen never sees success without a default selection. Selecting a
 * venue always resets the performance.
 */
package ralbenor.com.au.ralbenor.ui.shows.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import ralbenor.com.au.ralbenor.api.ShowsService
import ralbenor.com.au.ralbenor.core.viewmodels.AbstractViewModel
import ralbenor.com.au.ralbenor.core.viewmodels.ErrorResource
import ralbenor.com.au.ralbenor.core.viewmodels.LoadingResource
import ralbenor.com.au.ralbenor.core.viewmodels.Resource
import ralbenor.com.au.ralbenor.core.viewmodels.SuccessResource
import ralbenor.com.au.ralbenor.models.ShowDetails
import javax.inject.Inject

@HiltViewModel
class ShowDetailsViewModel @Inject constructor(private val showsService: ShowsService) : AbstractViewModel() {

    /**
     * Starts as loading, so the screen shows its loading message even before loadShowDetails runs.
     */
    var showDetails by mutableStateOf<Resource<ShowDetails.Data>>(LoadingResource)
        private set
    var selectedVenue by mutableStateOf<ShowDetails.Data.Venue?>(null)
        private set
    var selectedPerformance by mutableStateOf<ShowDetails.Data.Venue.Performance?>(null)
        private set

    /** The show's link, title and image as the caller gave them; shown before the details arrive. */
    var url = ""
        private set
    var title = ""
        private set
    var imageUrl = ""
        private set

    fun loadShowDetails(url: String, title: String, imageUrl: String) {
        this.url = url
        this.title = title
        this.imageUrl = imageUrl
        // Every call resets to loading. Earlier requests stay registered with the base class's
        // disposables.
        showDetails = LoadingResource
        addDisposable(
            showsService.getShowDetails(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ details ->
                    val data = details.data ?: ShowDetails.Data()
                    // With no venues this passes null, which clears both selections.
                    selectVenue(data.venues.firstOrNull())
                    showDetails = SuccessResource(data)
                }, { showDetails = ErrorResource(it) })
        )
    }

    /** A new venue starts at its earliest performance. */
    fun selectVenue(venue: ShowDetails.Data.Venue?) {
        selectedVenue = venue
        // sortedPerformances decides which performance is the earliest. A venue with no
        // performances leaves the performance null.
        selectedPerformance = venue?.sortedPerformances()?.firstOrNull()
    }

    fun selectPerformance(performance: ShowDetails.Data.Venue.Performance) {
        // Only the performance changes; the venue stays as it is.
        selectedPerformance = performance
    }
}
