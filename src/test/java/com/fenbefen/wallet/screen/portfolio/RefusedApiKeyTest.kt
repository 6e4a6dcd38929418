/*
 * Checks that a portfolio with an API key the exchange does not know is refused. The server's
 * exchange account holds key-1, while the form is filled with key-unknown and the matching secret.
 * After Add, the alert's text must carry the exchange's error, the screen must stay open and no
 * Portfolio may be stored.
 */
package com.fenbefen.wallet.screen.portfolio

import android.view.View
import android.widget.EditText
import app.approve.AlertDialogFragment
import app.config.Exchange
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.model.Portfolio

/** An API key the exchange refuses, typed into the add-portfolio screen the pair list opens. */
@RunWith(RobolectricTestRunner::class)
class RefusedApiKeyTest {
    @Before
    fun setUp() {
        AppStart.prepare()
        // Portfolio rows left from earlier runs are removed, so the final count of zero is about
        // this attempt only.
        Realm.getDefaultInstance().executeTransaction { it.delete(Portfolio::class.java) }
        AppStart.server.binance.addAccount("key-1", "secret-1")
    }

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aKeyTheExchangeRefusesShowsItsErrorAndIsNotStored() {
        val home = AppStart.reachHome()
        AddPortfolioActivity.start(home, Exchange.Binance)
        val screen = AppStart.follow(home, AddPortfolioActivity::class.java)
        screen.findViewById<EditText>(R.id.edtName).setText("Mine")
        screen.findViewById<EditText>(R.id.edtApiKey).setText("key-unknown")
        screen.findViewById<EditText>(R.id.edtSecretKey).setText("secret-1")
        screen.findViewById<View>(R.id.btnAdd).performClick()
        var text = ""
        AppStart.runUntil("the error") {
            // The dialog is looked up by the tag made from its class's toString(), and the text of
            // all its text views is joined. A missing dialog or view gives an empty string, and
            // the wait goes on.
            text = screen.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())?.view
                ?.let { AppStart.texts(it).joinToString(" ") }.orEmpty()
            text.isNotEmpty()
        }
        assertFalse(screen.isFinishing)
        assertEquals(true, "Invalid API-key, IP, or permissions for action." in text)
        assertEquals(0, Portfolio.listAll().size)
    }
}
