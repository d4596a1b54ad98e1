/*
 * Pairs a nullable PSP reference with a nullable payment token.
 */
package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

@Keep
data class BasketPaymentData(
    val pspReference: String?,
    val paymentToken: String?
)
