package ralbenor.com.au.ralbenor.persistence

import android.content.SharedPreferences
import androidx.core.content.edit
import ralbenor.com.au.ralbenor.models.AuthModel

/**
 * Keeps the app token. It shares its SharedPreferences with UserDetailsPersistence, which keeps
 * the user's tokens.
 */
class AuthPersistence(private val prefs: SharedPreferences) {

    fun saveAuthModel(authModel: AuthModel) {
        prefs.edit { putString(UserDetailsPersistence.APP_TOKEN, authModel.accessToken) }
    }

    /**
     * The bearer token: the user's access token once signed in, else the app token.
     */
    fun getAccessToken(): String? = prefs.getString(UserDetailsPersistence.ACCESS_TOKEN, null)
        ?: prefs.getString(UserDetailsPersistence.APP_TOKEN, null)
}
