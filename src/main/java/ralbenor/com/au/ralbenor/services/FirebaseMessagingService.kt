package ralbenor.com.au.ralbenor.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * The app's messaging service. No push messaging is served in this version, so it only runs while
 * the app is in the foreground.
 */
class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        /** Called when the process comes to the foreground, where a plain start is allowed. */
        fun startForegroundService(context: Context) {
            context.startService(Intent(context, FirebaseMessagingService::class.java))
        }
    }
}
