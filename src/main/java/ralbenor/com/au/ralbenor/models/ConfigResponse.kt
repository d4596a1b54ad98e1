package ralbenor.com.au.ralbenor.models

import androidx.annotation.Keep
import ralbenor.com.au.ralbenor.persistence.ConfigScopeBarItemEntity

/**
 * The app's config, of which these members are read as objects; ConfigRepository keeps the whole
 * JSON and looks up every other value by key.
 */
@Keep
data class ConfigResponse(
    val sessionId: String? = null,
    val scopeBarItems: List<ConfigScopeBarItemEntity>? = null,
    val accessibleTicketLegalInformation: AccessibleTicketLegalInformation? = null
) {
    @Keep
    data class AccessibleTicketLegalInformation(
        val title: String,
        val description: String,
        val additionalInfo: List<AdditionalInfo>
    )

    @Keep
    data class AdditionalInfo(
        val title: String,
        val description: String?,
        val details: List<String>?
    )
}
