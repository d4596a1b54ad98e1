/*
 * Holds the user's four tokens, each nullable, for UserDetailsPersistence to save.
 */
package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

@Keep
data class UserTokenModel(
    val accessToken: String?,
    val refreshToken: String?,
    val signinToken: String?,
    val jwt: String?
)
