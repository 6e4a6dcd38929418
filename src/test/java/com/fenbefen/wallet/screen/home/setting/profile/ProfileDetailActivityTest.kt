/*
 * Opens the profile detail screen for a new profile from home. It checks that the screen proposes
 * the next numbered name, that saving an existing name in upper case adds nothing, and that saving
 * a fresh name adds exactly one profile.
 */
package com.fenbefen.wallet.screen.home.setting.profile

import android.view.View
import android.widget.EditText
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileDetailActivityTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aSecondProfileIsCreatedUnderItsDefaultNameAndATakenNameIsRefused() {
        val home = AppStart.reachHome()
        val before = Profile.getAll().size
        // Called with null and the current count, the screen proposes Profile count + 1. With one
        // existing profile, that is Profile 2.
        ProfileDetailActivity.start(home, null, before)
        val detail = AppStart.follow(home, ProfileDetailActivity::class.java)
        val name = detail.findViewById<EditText>(R.id.edtProfileName)
        assertEquals("Profile ${before + 1}", name.text.toString())

        // Typed into the field, which checks the name as it changes.
        name.requestFocus()
        // Upper-casing the first profile's name must still count as taken, so the name check
        // ignores case.
        name.setText(Profile.getAll().first().name.uppercase())
        detail.findViewById<View>(R.id.btnSave).performClick()
        // This is read right after the click without any wait, so the refusal has to happen at
        // once.
        assertEquals(before, Profile.getAll().size)

        name.setText("Savings")
        detail.findViewById<View>(R.id.btnSave).performClick()
        // Saving does finish asynchronously, so the new profile is awaited before the count is
        // checked.
        AppStart.runUntil("the new profile") { Profile.getAll().any { it.name == "Savings" } }
        assertEquals(before + 1, Profile.getAll().size)
    }
}
