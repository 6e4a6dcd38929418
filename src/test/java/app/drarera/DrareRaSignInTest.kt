/*
 * Signs in to the DrareRa service from Home's exchange picker with an e-mail code held by the test
 * server, then checks that the app holds a login and that the server opened a session.
 */
package app.drarera

import com.fenbefen.wallet.screen.exchange.drarera.DrareRaActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import drarera.DrareRaService
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** DrareRa picked in the exchange tab: signed in by the code sent to an e-mail, then its screen opens. */
@RunWith(RobolectricTestRunner::class)
class DrareRaSignInTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theEmailCodeSignsInAndOpensDrareRa() {
        val home = AppStart.reachHome()
        DrareRaFlow.signIn(home, "ana@mail.example")
        AppStart.follow(home, DrareRaActivity::class.java)
        assertTrue(DrareRaService.isLoggedIn())
        assertTrue(AppStart.server.drareRa.sessions.isNotEmpty())
    }

    @Test
    fun aWrongCodeShowsTheServersMessage() {
        // A code of zeros in place of the one the server stored is rejected: the test waits for
        // the server's message as a toast, and the app stays signed out.
        DrareRaFlow.signIn(AppStart.reachHome(), "ana@mail.example", "000000")
        AppStart.runUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Invalid security code" }
        assertFalse(DrareRaService.isLoggedIn())
    }
}
