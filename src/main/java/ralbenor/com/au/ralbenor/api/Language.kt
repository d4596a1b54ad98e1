/*
 * Holds an app-chosen language code, null until setLanguage is called, kept separate from the
 * device's own language.
 */
package ralbenor.com.au.ralbenor.api

import android.app.Application

import java.util.Locale

class Language(private val application: Application) {
    private var language: String? = null

    fun getLanguage(): String? {
        return language
    }

    /**
     * Reduces the default locale's language to "zh" for Chinese and "en" for anything else; for
     * example, a French locale gives "en".
     */
    fun getDeviceLanguage(): String {

        return when (Locale.getDefault().language) {
            "zh-rCN" -> "zh"
            "zh-rTW" -> "zh"
            "zh" -> "zh"
            else -> "en"
        }

    }

    fun setLanguage(language: String?) {
        this.language = language
    }
}
