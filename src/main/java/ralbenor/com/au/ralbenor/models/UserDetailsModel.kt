package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

/**
 * The customer as the backend sends it (viewCustomer) and takes it (registerCustomer,
 * updateCustomer). The password is sent only when registering or changing it.
 */
@Keep
data class UserDetailsModel(
    val userName: String = "",
    val password: String? = null,
    val customerId: Long? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val emailAddress: String? = null
)
