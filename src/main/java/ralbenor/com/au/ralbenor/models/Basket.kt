/*
 * Holds a basket's nullable id with its offer and fee lists.
 */
package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

@Keep
data class Basket(
    val id: String?,
    val offers: List<Offer>,
    val fees: List<Fee>
)
