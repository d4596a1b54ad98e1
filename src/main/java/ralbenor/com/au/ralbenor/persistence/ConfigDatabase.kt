/*
 * A Room database holding the raw config JSON as a single row at id 0 and the scope-bar tabs keyed
 * and ordered by position; ConfigDao reads and replaces both.
 */
package ralbenor.com.au.ralbenor.persistence

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/** The last config fetched, as its raw JSON (one row). */
@Entity(tableName = "stored_config")
data class StoredConfigEntity(
    @PrimaryKey val id: Int = 0,
    val json: String
)

@Dao
interface ConfigDao {
    /**
     * Reads only row 0, the id that StoredConfigEntity defaults to, so each save with the default
     * replaces the one stored config. Returns null before anything has been saved.
     */
    @Query("SELECT json FROM stored_config WHERE id = 0")
    fun getStoredConfig(): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveStoredConfig(config: StoredConfigEntity)

    @Query("SELECT * FROM scope_bar_items ORDER BY position")
    fun getScopeBarItems(): List<ConfigScopeBarItemEntity>

    /**
     * Because tabs are keyed by position, a REPLACE insert alone would leave behind the tabs past
     * the end of a shorter new list; clearing first removes them.
     */
    @Query("DELETE FROM scope_bar_items")
    fun clearScopeBarItems()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveScopeBarItems(items: List<ConfigScopeBarItemEntity>)
}

/**
 * Keeps the config between launches. Queries may run on the main thread.
 */
@Database(entities = [StoredConfigEntity::class, ConfigScopeBarItemEntity::class], version = 1, exportSchema = false)
abstract class ConfigDatabase : RoomDatabase() {
    abstract fun configDao(): ConfigDao

    companion object {
        /**
         * Each call builds a new database instance over config.db.
         */
        fun create(context: Context): ConfigDatabase =
            Room.databaseBuilder(context, ConfigDatabase::class.java, "config.db")
                .allowMainThreadQueries()
                .build()
    }
}
