package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

/** Asks for an app token without user credentials. */
@Keep
data class MobileAppTokenRequest(val mobileApp: Boolean)

/** Carries a refresh token (or a signin token) to be exchanged for fresh tokens. */
@Keep
data class MobileAppTokenRefreshRequest(val token: String)

@Keep
data class MobileAppTokenSignInRequest(val username: String, val password: String)
