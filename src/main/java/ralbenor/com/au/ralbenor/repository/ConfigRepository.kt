package ralbenor.com.au.ralbenor.repository

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import okhttp3.Request
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.api.OkHttpFactory
import ralbenor.com.au.ralbenor.models.ConfigResponse
import ralbenor.com.au.ralbenor.persistence.ConfigDatabase
import ralbenor.com.au.ralbenor.persistence.ConfigScopeBarItemEntity
import ralbenor.com.au.ralbenor.persistence.StoredConfigEntity

/**
 * Fetches the app's config from the address in the config_url resource, keeps it in
 * ConfigDatabase and answers lookups from the stored copy.
 */
class ConfigRepository(
    private val app: Application,
    private val okHttpFactory: OkHttpFactory,
    private val configDatabase: ConfigDatabase
) {
    private val gson = Gson()
    @Volatile
    private var config: JsonObject? = null

    /** Fetches the config, stores it with its scope-bar items, and returns it. */
    fun getConfig(): Single<ConfigResponse> = Single.fromCallable {
        val request = Request.Builder().url(app.getString(R.string.config_url)).build()
        val json = okHttpFactory.plainClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Config request failed: HTTP ${response.code}")
            response.body!!.string()
        }
        val configResponse = gson.fromJson(json, ConfigResponse::class.java)
        val dao = configDatabase.configDao()
        configDatabase.runInTransaction {
            dao.saveStoredConfig(StoredConfigEntity(json = json))
            dao.clearScopeBarItems()
            dao.saveScopeBarItems(configResponse.scopeBarItems.orEmpty().mapIndexed { i, item -> item.copy(position = i) })
        }
        config = JsonParser.parseString(json).asJsonObject
        configResponse
    }

    /** The stored config, or nothing before the first fetch. */
    fun loadStoredConfig(): Maybe<ConfigResponse> = Maybe.fromCallable {
        configDatabase.configDao().getStoredConfig()?.let { gson.fromJson(it, ConfigResponse::class.java) }
    }

    /** The value at a dotted key such as "phones.number", or "" when the config has none. */
    fun getConfigValue(key: String): String {
        var element: JsonElement? = storedConfig()
        key.split('.').forEach { element = (element as? JsonObject)?.get(it) }
        return element?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    }

    fun getScopeBarItems(): List<ConfigScopeBarItemEntity> = configDatabase.configDao().getScopeBarItems()

    fun getCachedSessionId(): String? = getConfigValue("sessionId").ifEmpty { null }

    fun getHomeScreenJson(): String? = storedConfig()?.get("homeScreen")?.toString()

    fun getMaxOnboardingDelay(): Int? = getConfigValue("maxOnboardingDelay").toIntOrNull()

    private fun storedConfig(): JsonObject? = config
        ?: configDatabase.configDao().getStoredConfig()?.let { JsonParser.parseString(it).asJsonObject }
            .also { config = it }
}
