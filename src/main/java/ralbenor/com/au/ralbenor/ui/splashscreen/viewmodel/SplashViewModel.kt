package ralbenor.com.au.ralbenor.ui.splashscreen.viewmodel

import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

import androidx.core.content.edit

import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics

import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import ralbenor.com.au.ralbenor.braze.BrazeLinkType
import ralbenor.com.au.ralbenor.core.viewmodels.AbstractViewModel
import ralbenor.com.au.ralbenor.models.ConfigResponse
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.firebase.Firebase

/**
 * Drives the splash screen. It publishes config loading through uiStateFlow, keeps the onboarding
 * and launch flags in storage, and routes the deep link that opened the app.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val sharedPreferences: SharedPreferences,
    private val userDetailsPersistence: UserDetailsPersistence,
    private val configRepository: ConfigRepository
) : AbstractViewModel() {

    companion object {
        private const val CONFIG_APP_CLIP_HOSTNAME = "appClipHostName"
        private const val CONFIG_MOBILE_TICKET_HOST = "mobileTicketHostName"
    }

    /**
     * Starts in Loading, so collectors have a state before loadConfig has run.
     */
    private val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Loading)
    val uiStateFlow = _uiState.asStateFlow()

    private fun setLoading(disposable: Disposable) {
        _uiState.value = SplashUiState.Loading
    }

    private fun onConfigLoaded(response: ConfigResponse) {
        // A null home screen JSON leaves the stored copy unchanged. The state still moves to
        // ConfigSuccess either way.
        configRepository.getHomeScreenJson()?.let { homeScreenJson ->
            userDetailsPersistence.setHomeScreenJson(homeScreenJson)
        }
        _uiState.value = SplashUiState.ConfigSuccess
    }

    /**
     * Every failure is logged, recorded in Crashlytics and exposed as Error carrying the
     * throwable.
     */
    private fun onConfigError(throwable: Throwable) {
        Log.e("SplashViewModel", "Couldn't get config", throwable)
        FirebaseCrashlytics.getInstance().recordException(throwable)
        _uiState.value = SplashUiState.Error(throwable)
    }

    /**
     * Requests the Firebase app instance id asynchronously and stores it in shared preferences.
     */
    private fun fetchFirebaseInstanceId() {
        Firebase.getAppInstanceId { task -> storeFirebaseInstanceId(task) }
    }

    private fun storeFirebaseInstanceId(task: Task<String>) {
        if (task.isSuccessful) {
            task.result?.let {
                // An empty id is never written, so a previously stored id stays in place.
                if (it.isNotEmpty()) {
                    sharedPreferences.edit {
                        putString("firebase_app_instance_id", it)
                    }
                }
            }
        }
    }

    /**
     * Marks the onboarding flow as complete.
     */
    fun setOnboardingComplete() {
        sharedPreferences.edit { putBoolean("onboarding_complete", true) }
    }

    /**
     * Loads the app configuration and updates the UI state.
     */
    fun loadConfig() {
        val disposable = configRepository.getConfig()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { setLoading(it) }
            .subscribe(
                { onConfigLoaded(it) },
                { onConfigError(it) }
            )
        addDisposable(disposable)
    }

    /**
     * Updates the stored launch flags and stores the Firebase app instance id.
     */
    fun onSplashFinished() {
        userDetailsPersistence.setFirstLaunch(false)
        userDetailsPersistence.setSplashCompleted(true)
        // The id is stored later, from a callback. The launch flag set next doesn't wait for that
        // write.
        fetchFirebaseInstanceId()
        userDetailsPersistence.setLaunchCompleted(true)
    }

    /**
     * Returns true if onboarding is complete, or if the onboarding delay count is still below the
     * configured maximum (1 when not configured), in which case the count is incremented.
     * Returns false otherwise.
     */
    fun shouldShowOnboarding(): Boolean {
        // Completed onboarding returns before the delay counter is read, so the counter is left
        // unchanged.
        if (sharedPreferences.getBoolean("onboarding_complete", false)) {
            return true
        }
        // Example: with no configured maximum (1), the first call sees 0, stores 1 and returns
        // true, and the second returns false. With a maximum of 3, three calls return true and the
        // fourth returns false.
        val onboardingDelayCount = sharedPreferences.getInt("onboarding_delay_count", 0)
        val maxOnboardingDelay = configRepository.getMaxOnboardingDelay() ?: 1
        return if (onboardingDelayCount < maxOnboardingDelay) {
            sharedPreferences.edit { putInt("onboarding_delay_count", onboardingDelayCount + 1) }
            true
        } else {
            false
        }
    }

    /**
     * Routes the deep link that launched the app to the matching destination.
     */
    fun handleDeepLink(
        uri: Uri?,
        navigateToFastCheck: (Any) -> Unit,
        navigateToInVenue: (Any) -> Unit,
        navigateToMainActivity: (Any) -> Unit
    ) {
        // clear existing ticket sharing acceptance URL
        sharedPreferences.edit { putString("ticket_sharing_acceptance_url", null) }
        // handle intent from deep link
        if (uri != null) {
            var url = uri.toString()
            // Strip misc stuff, so host, path and parameters are evaluated the same way
            url = url.replace("https://www.", "https://", true)
            val clipUrl = configRepository.getConfigValue(CONFIG_APP_CLIP_HOSTNAME)
            // A null host is looked up as the empty string.
            val targetType = BrazeLinkType.fromHost(uri.host ?: "")
            when {
                // Order matters: a URL under the app clip host goes to FastCheck even when its
                // host would map to VIEW_IN_VENUE.
                url.startsWith(clipUrl, true) -> {
                    navigateToFastCheck(url)
                }
                targetType == BrazeLinkType.VIEW_IN_VENUE -> {
                    navigateToInVenue(uri.toString())
                }
                else -> {
                    // An empty prefix is excluded below because every string starts with "".
                    val ticketLinkPrefix = configRepository.getConfigValue(CONFIG_MOBILE_TICKET_HOST)
                    // The accept link may use either the mobile ticket host or a MobileTicketLink.aspx
                    // path, so both variants are checked
                    if (((url.startsWith(ticketLinkPrefix, true)
                                && ticketLinkPrefix != "")
                                || url.contains("MobileTicketLink.aspx", true))
                        && url.contains("&action=accept", true)
                    ) {
                        // Capture ticket sharing links
                        sharedPreferences.edit { putString("ticket_sharing_acceptance_url", url) }
                    }

                    // Every other link ends here, whether or not an accept URL was captured. That
                    // URL only travels through the preference.
                    navigateToMainActivity(true)
                }
            }
        } else {
            navigateToMainActivity(true)
        }
    }
}
