/*
 * JSON request body for Auth.shareTicket: who to share with and how.
 */
package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep

@Keep
data class ShareTicketModel(val shareTo: String?, val shareType: String?)
