package ralbenor.com.au.ralbenor.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One tab of the dashboard's scope bar, in the config's order (position).
 */
@Entity(tableName = "scope_bar_items")
data class ConfigScopeBarItemEntity(
    @PrimaryKey val position: Int,
    val title: String,
    val type: String,
    val url: String
)
