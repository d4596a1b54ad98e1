package ralbenor.com.au.ralbenor.tracking.firebase

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations

/**
 * The app's analytics wrapper. Firebase Analytics is not part of this build, so the user id and
 * the events are kept in the log; the instance id is the Firebase installation id.
 */
object Firebase {
    private var userId: String? = null

    fun setUserId(id: String?) {
        userId = id
    }

    fun logEvent(name: String) {
        Log.i("Firebase", "event $name, user $userId")
    }

    fun getAppInstanceId(callback: (Task<String>) -> Unit) {
        FirebaseInstallations.getInstance().id.addOnCompleteListener { callback(it) }
    }
}
