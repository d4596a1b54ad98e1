/*
 * Stores tokens, the session id, the user details as Gson JSON and the launch flags in
 * SharedPreferences under the keys below. clearSession drops every token and the session id but
 * keeps the app token, the user details and the flags.
 */
package ralbenor.com.au.ralbenor.persistence

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.models.UserTokenModel

/**
 * Keeps the signed-in user's tokens, session and details, and the app's launch flags.
 */
class UserDetailsPersistence(private val prefs: SharedPreferences) {

    private val gson = Gson()

    fun getAccessToken(): String? = prefs.getString(ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(REFRESH_TOKEN, null)

    /** The app token that AuthPersistence stores. */
    fun getAuthTokenA(): String? = prefs.getString(APP_TOKEN, null)

    fun clearAccessToken() = prefs.edit { remove(ACCESS_TOKEN) }

    fun clearSigninToken() = prefs.edit { remove(SIGNIN_TOKEN) }

    /**
     * These are two separate edits, each applied on its own, not one write.
     */
    fun saveUserToken(token: UserTokenModel) {
        saveSigninToken(token)
        saveJwt(token)
    }

    /**
     * In SharedPreferences, putString with null removes the key, so a null accessToken makes
     * AuthPersistence's bearer lookup fall back to the app token.
     */
    fun saveSigninToken(token: UserTokenModel) = prefs.edit {
        putString(ACCESS_TOKEN, token.accessToken)
        putString(REFRESH_TOKEN, token.refreshToken)
        putString(SIGNIN_TOKEN, token.signinToken)
    }

    fun saveJwt(token: UserTokenModel) = prefs.edit { putString(JWT, token.jwt) }

    fun saveSessionId(sessionId: String) = prefs.edit { putString(SESSION_ID, sessionId) }

    fun saveUserDetails(userDetails: UserDetailsModel) =
        prefs.edit { putString(USER_DETAILS, gson.toJson(userDetails)) }

    fun getUserDetails(): UserDetailsModel? =
        prefs.getString(USER_DETAILS, null)?.let { gson.fromJson(it, UserDetailsModel::class.java) }

    /**
     * Returns null when no details are stored or customerId is null; otherwise the id as decimal
     * text, so 42 gives "42".
     */
    fun getAccountId(): String? = getUserDetails()?.customerId?.toString()

    fun clearUserDetails() = prefs.edit { remove(USER_DETAILS) }

    fun clearSession() = prefs.edit {
        remove(ACCESS_TOKEN)
        remove(REFRESH_TOKEN)
        remove(SIGNIN_TOKEN)
        remove(JWT)
        remove(SESSION_ID)
    }

    /**
     * Only the signin token counts: after clearSigninToken the user reads as signed out even while
     * an access token remains.
     */
    fun isLoggedIn(): Boolean = prefs.getString(SIGNIN_TOKEN, null) != null

    fun setHomeScreenJson(json: String) = prefs.edit { putString(HOME_SCREEN_JSON, json) }

    fun setFirstLaunch(firstLaunch: Boolean) = prefs.edit { putBoolean(FIRST_LAUNCH, firstLaunch) }

    fun setSplashCompleted(completed: Boolean) = prefs.edit { putBoolean(SPLASH_COMPLETED, completed) }

    fun setLaunchCompleted(completed: Boolean) = prefs.edit { putBoolean(LAUNCH_COMPLETED, completed) }

    companion object {
        /**
         * AuthPersistence also reads APP_TOKEN and ACCESS_TOKEN, so renaming either changes its
         * bearer lookup.
         */
        const val APP_TOKEN = "app_token"
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val SIGNIN_TOKEN = "signin_token"
        const val JWT = "jwt"
        const val SESSION_ID = "session_id"
        const val USER_DETAILS = "user_details"
        const val HOME_SCREEN_JSON = "home_screen_json"
        const val FIRST_LAUNCH = "first_launch"
        const val SPLASH_COMPLETED = "splash_completed"
        const val LAUNCH_COMPLETED = "launch_completed"
    }
}
