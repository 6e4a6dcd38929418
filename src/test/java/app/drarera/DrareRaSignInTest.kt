package app.drarera

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.exchange.SwapExchangeDialog
import app.exchange.SwapWrapperFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.exchange.drarera.DrareRaActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import drarera.DrareRaService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_EXCHANGE
        AppStart.runUntil("the exchange tab") { home.findViewById<View>(R.id.llTransfer) != null }
        home.findViewById<View>(R.id.llTransfer).performClick()
        var picker: SwapExchangeDialog? = null
        AppStart.runUntil("the picker") {
            picker = home.supportFragmentManager.fragments.filterIsInstance<SwapExchangeDialog>().firstOrNull()
            picker?.view != null
        }
        picker!!.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        var row: View? = null
        AppStart.runUntil("DrareRa in the Fiat tab") {
            row = picker!!.childFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(R.id.recyclerView) }
                .flatMap { list -> (0 until list.childCount).map(list::getChildAt) }
                .firstOrNull { row -> AppStart.texts(row).any { it.startsWith("Drare") } }
            row != null
        }
        row!!.findViewById<View>(R.id.layoutExchange).performClick()

        val wrapper = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().single()
        var login: View? = null
        AppStart.runUntil("the sign-in dialog") {
            login = wrapper.childFragmentManager.fragments.filterIsInstance<DrareRaLoginDialog>().firstOrNull()?.view
            login != null
        }
        val email = "ana@mail.example"
        login!!.findViewById<EditText>(R.id.edtEmail).setText(email)
        login!!.findViewById<View>(R.id.btnSendCode).performClick()
        AppStart.runUntil("the code sent") { AppStart.server.drareRa.codes[email] != null }
        login!!.findViewById<EditText>(R.id.edtVerificationCode).setText(AppStart.server.drareRa.codes[email])
        login!!.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        login!!.findViewById<Button>(R.id.btnVerify).performClick()

        AppStart.follow(home, DrareRaActivity::class.java)
        assertTrue(DrareRaService.isLoggedIn())
        assertTrue(AppStart.server.drareRa.sessions.isNotEmpty())
    }
}
