/*
 * Application entry point that Hilt injects. It supplies WorkManager with a configuration built
 * from the injected worker factory. onCreate starts click tracing and analytics and creates a
 * DashboardViewModel in a store it owns. It watches process foregrounding to start the messaging
 * service, and turns Braze on or off from a resource flag before registering Braze's activity
 * callbacks.
 */
package ralbenor.com.au.ralbenor.app

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.configuration.BrazeConfig
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.dagger.AppWorkerFactory
import ralbenor.com.au.ralbenor.services.FirebaseMessagingService
import ralbenor.com.au.ralbenor.tracking.Analytics
import ralbenor.com.au.ralbenor.ui.home.viewmodels.DashboardViewModel
import tracing.ClickTracer

@HiltAndroidApp(Application::class)
class RalbenorApp : Hilt_RalbenorApp(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: AppWorkerFactory

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var dashboardViewModel: DashboardViewModel

    /**
     * A new Configuration is built on each read; workerFactory must already be injected, or
     * lateinit access throws.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // Runs before super.onCreate, so before Hilt injection; injected fields are not usable
        // yet.
        ClickTracer.start(this)
        super.onCreate()
        Analytics.initialize(applicationContext)
        @SuppressLint("VisibleForTests")
        val owner = ProcessLifecycleOwner.get()

        // The store belongs to no activity and is held only here, so the view model lasts for the
        // process.
        val store = ViewModelStore()
        dashboardViewModel = ViewModelProvider(store, viewModelFactory)[DashboardViewModel::class.java]

        owner.lifecycle.addObserver(object : LifecycleObserver {
            // ProcessLifecycleOwner sends ON_START when the app's first activity starts, so this
            // runs on each return to the foreground.
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onEnterForeground() {
                // VERSION_CODES.O is API 26; older devices skip the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    FirebaseMessagingService.startForegroundService(applicationContext)
            }
        })

        // Only an exact "true" enables Braze with Firebase registration and automatic deep links;
        // anything else disables the SDK.
        if (getString(R.string.remote_messaging)=="true"){
            val configuration = BrazeConfig.Builder()
                .setIsFirebaseCloudMessagingRegistrationEnabled(true)
                .setFirebaseCloudMessagingSenderIdKey(getString(R.string.sender_id_key))
                .setHandlePushDeepLinksAutomatically(true)

                //disabling link targets in HTML in-app messages
                .setIsHtmlInAppMessageHtmlLinkTargetEnabled(false)
                .build()

            Braze.configure(this, configuration)
        } else {
            Braze.disableSdk(this)
        }

        // The Braze activity callbacks are registered whether Braze was configured or disabled.
        registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener(true, true))


    }
}
