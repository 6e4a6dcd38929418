/*
 * Builds a context whose resources use a chosen language, and stores that choice in preferences
 * under "language", with "en" as the default.
 */
package app.settings

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class LocaleContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {

        private fun getConfigLocale(config: Configuration): Locale {
            return config.locale
        }

        /**
         * The first entry of the locale list is the one tried first when resources are looked up.
         */
        @TargetApi(Build.VERSION_CODES.N)
        fun getPrimaryLocale(config: Configuration): Locale {
            return config.locales[0]
        }

        private fun setConfigLocale(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setPrimaryLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }

        /**
         * Uses locales on Android N and later and the older locale field before that. A non-empty
         * newLanguage that differs is set as the JVM default and on the configuration, so current
         * "en" with "de" gives Locale("de").
         */
        fun wrapContext(context: Context, newLanguage: String): ContextWrapper {
            var newContext = context
            val res = newContext.resources
            val configuration = res.configuration

            val sdkInt = Build.VERSION.SDK_INT

            val currentLocale = if (sdkInt >= Build.VERSION_CODES.N) {
                getPrimaryLocale(configuration)
            } else {
                getConfigLocale(configuration)
            }

            if ("" != newLanguage && currentLocale.language != newLanguage) {
                val nl = Locale(newLanguage)
                Locale.setDefault(nl)
                if (sdkInt >= Build.VERSION_CODES.N) {
                    setPrimaryLocale(configuration, nl)
                } else {
                    setConfigLocale(configuration, nl)
                }
            }
            // This runs on every call, even when the language did not change.
            newContext = context.createConfigurationContext(configuration)
            DateUtils.resetFormatter()
            return LocaleContextWrapper(newContext)
        }

        fun getSavedLanguage(): String {
            return AppPreferences.getStringOrDefault("language", "en")
        }

        fun saveLanguage(language: String) {
            AppPreferences.putString2("language", language)
        }
    }
}
