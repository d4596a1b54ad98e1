package ralbenor.com.au.ralbenor.dagger

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import javax.inject.Inject

/**
 * The app has no workers that need injection, so WorkManager builds every worker itself.
 */
class AppWorkerFactory @Inject constructor() : WorkerFactory() {
    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? = null
}
