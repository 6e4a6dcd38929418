/*
 * Starts a BackButtonActivity subclass under each app theme and checks that it initializes and
 * shows the back button and the login form. It also checks that the theme resolves its name and
 * its background colour. The theme is forced through a companion field that LoginScreen's setTheme
 * reads, so the loop sets that field before building each activity.
 */
package com.fenbefen.wallet.base

import android.util.TypedValue
import android.view.View
import app.setup.AppContextHolder
import com.fenbefen.wallet.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackButtonActivityThemeTest {

    /** A back-button screen showing the login form; every theme it is given becomes [themeUnderTest]. */
    class LoginScreen : BackButtonActivity() {
        var initialized = false
        override fun getLayoutId(): Int = R.layout.dialog_login
        override fun initViews() { initialized = true }
        /**
         * Ignores resid, so every setTheme call, the base class's own included, applies
         * themeUnderTest.
         */
        override fun setTheme(resid: Int) = super.setTheme(themeUnderTest)
    }

    @Before
    fun setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun eachThemeStartsTheScreenWithItsContent() {
        val themes = mapOf(
            R.style.AppTheme_Light to Pair("light", R.color.light_color_background),
            R.style.AppTheme_Dark to Pair("dark", R.color.dark_color_background),
            R.style.AppTheme_LightPro to Pair("light", R.color.light_color_background_pro),
            R.style.AppTheme_DarkPro to Pair("dark", R.color.dark_color_background_pro)
        )
        // Each Pro theme reports the same themeName as its base theme but a different background
        // colour resource.
        for ((theme, expected) in themes) {
            themeUnderTest = theme
            // setup runs create through resume, so initViews and the layout have both run before
            // the checks.
            val activity = Robolectric.buildActivity(LoginScreen::class.java).setup().get()

            assertTrue(activity.initialized)
            assertTrue(activity.findViewById<View>(R.id.btn_action_left).isShown)
            assertTrue(activity.findViewById<View>(R.id.btnLogin).isShown)
            val value = TypedValue()
            // resolveAttribute fills value from the activity's theme. themeName is read as a
            // string and color_background as a resource id.
            activity.theme.resolveAttribute(R.attr.themeName, value, true)
            assertEquals(expected.first, value.string)
            activity.theme.resolveAttribute(R.attr.color_background, value, true)
            assertEquals(expected.second, value.resourceId)
        }
    }

    companion object {
        /**
         * Shared by every LoginScreen instance. It still holds the last theme tested after the
         * loop ends.
         */
        var themeUnderTest = R.style.AppTheme_Light
    }
}
