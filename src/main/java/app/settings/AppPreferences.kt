/*
 * Keeps settings in the private "app_preferences" file, looked up from the application context on
 * each access. Getters return the given default when a key is missing. Writers use apply, so they
 * return before the disk write finishes. JSON objects are stored as their string form and read
 * back through getString.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import app.setup.AppContextHolder
import org.json.JSONObject

/**
 * The app's settings, in one SharedPreferences file. The names ending in 2 read and write the
 * same store as the plain ones.
 */
object AppPreferences {
    /**
     * Not cached: each access asks the context for the file, so AppContextHolder.init must already
     * have run.
     */
    private val prefs: SharedPreferences
        get() = AppContextHolder.appContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getString2(key: String, default: String = ""): String = getString(key, default)

    fun putString2(key: String, value: String) = putString(key, value)

    fun getStringOrDefault(key: String, default: String): String = getString(key, default)

    /**
     * Reading a key stored with another type throws ClassCastException, as SharedPreferences does.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getBoolean2(key: String, default: Boolean = false): Boolean = getBoolean(key, default)

    fun putBoolean2(key: String, value: Boolean) = putBoolean(key, value)

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun getInt2(key: String, default: Int = 0): Int = getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long = 0L): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /** An empty object when the key is missing or does not hold a JSON object. */
    fun getJson(key: String): JSONObject = runCatching { JSONObject(getString(key, "{}")) }.getOrElse { JSONObject() }

    fun putJson(key: String, value: JSONObject) = putString(key, value.toString())

    fun contains(key: String): Boolean = prefs.contains(key)

    fun contains2(key: String): Boolean = contains(key)

    /**
     * All removals go into one editor and are applied together; passing no keys applies an empty
     * edit.
     */
    fun remove(vararg keys: String) = prefs.edit().apply { keys.forEach { remove(it) } }.apply()
}
