package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

/**
 * The answer of every sign-in and refresh call. Wrong credentials come back with no tokens and a
 * signin_token holding the rejection message.
 */
@Keep
data class UserLoginResponse(
    val access_token: String? = null,
    val refresh_token: String? = null,
    val signin_token: String? = null,
    val jwt: String? = null
)
