/*
 * Exercises three options of SecurityManagementFragment. securityOptions adds that fragment over
 * the home activity's content and waits until its rcvSecurity list exists. Each test clicks a row
 * by its text and follows what the row starts: InputPinActivity for the PIN, a biometric prompt
 * answered by matchEnrolledFinger, and SecurityTwoFaActivity, whose code comes from
 * IdentityServer.totp on the displayed secret. Results are read back from PinStorage,
 * AppPreferences, the server's account and UserInfo. tearDown logs out any signed-in user before
 * stopping the server.
 */
package com.fenbefen.wallet.screen.home.setting.security

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.matchEnrolledFinger
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountService
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.pin.InputPinActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.IdentityServer
import wallet.model.UserInfo

/** The security dialog of the settings: change the PIN, turn biometric unlock on, enable 2FA. */
@RunWith(RobolectricTestRunner::class)
class SecurityJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() {
        UserInfo.current?.logout {}
        AppStart.server.stop()
    }

    /** The security dialog, as the settings' security row shows it, with its options open. */
    private fun securityOptions(home: HomeActivity): RecyclerView {
        // The fragment is committed under the tag security, which the wait below uses to find it.
        // Its view exists only after the commit has run, so the list is polled for.
        home.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SecurityManagementFragment(), "security").addToBackStack(null).commit()
        var list: RecyclerView? = null
        AppStart.runUntil("the security dialog") {
            list = home.supportFragmentManager.findFragmentByTag("security")?.view?.findViewById(R.id.rcvSecurity)
            list != null
        }
        return list!!
    }

    @Test
    fun thePinIsChangedFromSecurity() {
        val home = AppStart.reachHome()
        AppStart.row(securityOptions(home), "Change PIN").performClick()
        val input = AppStart.follow(home, InputPinActivity::class.java)
        val root = input.window.decorView
        val keys = intArrayOf(R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9)
        // it - '0' turns each digit Char into an index from 0 to 9 into keys. The current PIN is
        // entered first, then the new one twice.
        for (pin in listOf(AppStart.PIN, "135790", "135790")) pin.forEach { root.findViewById<View>(keys[it - '0']).performClick() }
        AppStart.runUntil("the new PIN") { input.isFinishing }
        assertEquals("135790", PinStorage.getPin())
    }

    @Test
    fun biometricUnlockIsTurnedOnByTheEnrolledFinger() {
        // Biometrics start off, so the final wait can only succeed if the click turns them on.
        AppPreferences.putBoolean("biometric_state", false)
        val home = AppStart.reachHome()
        AppStart.row(securityOptions(home), "Unlock with fingerprint").performClick()
        AppStart.runUntil("the prompt") { true }
        // Answers the biometric prompt shown over home with the enrolled finger.
        matchEnrolledFinger(home)
        AppStart.runUntil("biometrics on") { AppPreferences.getBoolean2("biometric_state") }
    }

    @Test
    fun twoFactorIsEnabledWithTheCodeOfTheNewSecret() {
        val account = AppStart.server.identity.addAccount("ana@wallet.example", "s3cret-pass")
        AccountService.loginWithEmail(account.email, account.password).blockingGet()
        val home = AppStart.reachHome()
        AppStart.row(securityOptions(home), "Two-factor authentication").performClick()
        val twoFa = AppStart.follow(home, SecurityTwoFaActivity::class.java)
        val secret = twoFa.findViewById<TextView>(R.id.tvSecretKey).text.toString()
        assertEquals(16, secret.length)

        // The code is computed from the secret the screen displays, so it matches only if that
        // text is the secret the server stores.
        twoFa.findViewById<EditText>(R.id.etTwofa).setText(IdentityServer.totp(secret))
        twoFa.findViewById<View>(R.id.btnConfirm).performClick()
        // Two waits: first the server account stores the secret, then the local UserInfo reports
        // 2FA as enabled.
        AppStart.runUntil("2FA on") { account.twoFaSecret == secret }
        AppStart.runUntil("the user to follow") { UserInfo.current!!.isTwoFaEnabled() }
        assertTrue(UserInfo.current!!.isTwoFaEnabled())
    }
}
