package app.drarera

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.exchange.SwapExchangeDialog
import app.exchange.SwapWrapperFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.exchange.drarera.DrareRaActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Shadows.shadowOf

/** The way to DrareRa from Home: the exchange tab's picker, its Fiat tab, DrareRa, and its sign-in. */
object DrareRaFlow {
    /** Picks DrareRa in the exchange tab's picker (signed in, its screen then opens). */
    fun pick(home: HomeActivity) {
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
    }

    /** Signs [email] in through the dialog DrareRa opens for a new user: the code sent (or [code]), the terms, verify. */
    fun signIn(home: HomeActivity, email: String, code: String? = null) {
        pick(home)
        val wrapper = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().single()
        var login: View? = null
        AppStart.runUntil("the sign-in dialog") {
            login = wrapper.childFragmentManager.fragments.filterIsInstance<DrareRaLoginDialog>().firstOrNull()?.view
            login != null
        }
        login!!.findViewById<EditText>(R.id.edtEmail).setText(email)
        login!!.findViewById<View>(R.id.btnSendCode).performClick()
        AppStart.runUntil("the code sent") { AppStart.server.drareRa.codes[email] != null }
        login!!.findViewById<EditText>(R.id.edtVerificationCode).setText(code ?: AppStart.server.drareRa.codes[email])
        login!!.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        login!!.findViewById<Button>(R.id.btnVerify).performClick()
    }

    /** From the start to DrareRa's screen, [email] signed in. */
    fun open(email: String): DrareRaActivity {
        val home = AppStart.reachHome()
        signIn(home, email)
        // Started from Home, it is not its task's root: back leaves its screens as on a device.
        return AppStart.follow(home, DrareRaActivity::class.java).also { shadowOf(it).setIsTaskRoot(false) }
    }

    /** The screen DrareRa's navigation shows, once it is a [type] with its view up. */
    fun <T : Fragment> screen(activity: DrareRaActivity, type: Class<T>): T {
        var shown: Fragment? = null
        AppStart.runUntil("the ${type.simpleName}") {
            shown = activity.supportFragmentManager.findFragmentById(R.id.navHostDrareRa)?.childFragmentManager?.primaryNavigationFragment
            type.isInstance(shown) && shown?.view != null
        }
        return type.cast(shown)!!
    }
}
