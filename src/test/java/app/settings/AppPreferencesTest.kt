/*
 * Checks AppPreferences against Robolectric's application. Unset keys give the type's default or
 * the one passed in. The plain and "2" accessors read and write one store, and remove takes
 * several keys at once.
 */
package app.settings

import app.setup.AppContextHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    @Before
    fun setUp() {
        // AppContextHolder gets the application before each test, ahead of any AppPreferences
        // call.
        AppContextHolder.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun missingKeysGiveTheDefaults() {
        assertEquals("", AppPreferences.getString("inviter_id"))
        assertEquals("en", AppPreferences.getString("NEWS_SOURCE", "en"))
        assertTrue(AppPreferences.getBoolean("IS_FIRST_SPLASH", true))
        assertEquals(0, AppPreferences.getInt("pin_block_count"))
        // A missing JSON key gives an empty JSONObject, so its length is 0.
        assertEquals(0, AppPreferences.getJson("DAPP_CONFIRM_DELAY").length())
    }

    @Test
    fun bothSpellingsShareOneStoreAndRemoveClearsEachKey() {
        AppPreferences.putInt("THEME_SELECT", 1)
        // A value written by putInt is read back by getInt2.
        assertEquals(1, AppPreferences.getInt2("THEME_SELECT", 0))
        AppPreferences.putString2("pin_code", "123456")
        AppPreferences.putJson("user_info", JSONObject().put("userId", 7))
        assertEquals("123456", AppPreferences.getString("pin_code"))
        assertEquals(7, AppPreferences.getJson("user_info").getInt("userId"))

        AppPreferences.remove("pin_code", "user_info")
        assertFalse(AppPreferences.contains2("pin_code"))
        assertFalse(AppPreferences.contains("user_info"))
        // A key not named in remove stays: THEME_SELECT, put earlier in this test, is still there.
        assertTrue(AppPreferences.contains("THEME_SELECT"))
    }
}
