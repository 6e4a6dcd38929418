/*
 * Exercises the address book, made of ContactActivity and AddContactActivity, under Robolectric.
 * The main test imports an ETH wallet, opens the send screen and reaches the contact list from its
 * contact button. It then adds, renames, picks and deletes one contact, checking the toasts, the
 * stored ContactObject rows and the send form's address field. Helpers fill and save the add
 * screen, replay the pause and resume of returning to the list, wait for the first row, and choose
 * an item from a row's popup menu. The second test opens the list directly and checks that an
 * empty name is refused.
 */
package com.fenbefen.wallet.screen.contact

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.ContactObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

/** The address book from the send screen: add, edit, pick and delete a contact. */
@RunWith(RobolectricTestRunner::class)
class ContactJobsTest {
    /**
     * This address is saved with the contact and is expected back in the send form after the pick.
     */
    private val address = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"

    @Before
    fun setUp() {
        AppStart.prepare()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * Follows the add screen the caller just started, types the name and types the address only
     * when it is not null, then saves; the screen is returned so callers can check isFinishing.
     */
    private fun fill(from: Activity, name: String, address: String?): AddContactActivity {
        val screen = AppStart.follow(from, AddContactActivity::class.java)
        screen.findViewById<EditText>(R.id.edtName).setText(name)
        address?.let { screen.findViewById<EditText>(R.id.edtAddress).setText(it) }
        screen.findViewById<View>(R.id.btnSave).performClick()
        return screen
    }

    /** Back from a screen it opened: the contact list pauses and resumes, as on the device. */
    private fun backTo(screen: Activity) = ShadowInstrumentation.getInstrumentation().run {
        callActivityOnPause(screen)
        callActivityOnResume(screen)
    }

    /** The first row of the list once it shows [name]. */
    private fun row(screen: Activity, name: String): View {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Only position 0 is checked, so the tests keep at most one contact in the list.
        AppStart.runUntil("the row of $name") {
            list.getChildAt(0)?.findViewById<TextView>(R.id.tvContactName)?.text?.toString() == name
        }
        return list.getChildAt(0)
    }

    /**
     * Opens the row's menu and clicks an entry in the latest popup's dropdown; in these tests
     * position 0 edits and position 1 deletes.
     */
    private fun menu(row: View, position: Int) {
        row.findViewById<View>(R.id.imvMenu).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<ListView>(R.id.dropdownList).performItemClick(null, position, position.toLong())
    }

    @Test
    fun aContactIsAddedEditedPickedAndDeleted() {
        val home = AppStart.reachHome()
        // Imports and persists an ETH wallet from a fixed twelve-word mnemonic before the send
        // screen starts.
        CoinType.ETH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        SendTokenActivity.start(home, Token(code = "ETH", symbol = "ETH", name = "Ethereum", chain = "ETH"))
        val send = AppStart.follow(home, SendTokenActivity::class.java)
        // A click listener on the contact button shows that the send form has been set up.
        AppStart.runUntil("the send form") { send.findViewById<View>(R.id.flContact).hasOnClickListeners() }
        send.findViewById<View>(R.id.flContact).performClick()
        var contacts = AppStart.follow(send, ContactActivity::class.java)
        // The empty-state view is visible before any contact exists.
        assertEquals(View.VISIBLE, contacts.findViewById<View>(R.id.llNoData).visibility)

        contacts.findViewById<View>(R.id.addButton).performClick()
        // The add screen finishing after save means the contact was accepted.
        assertTrue(fill(contacts, "Alice", address).isFinishing)
        assertEquals("Contact added", ShadowToast.getTextOfLatestToast())
        backTo(contacts)
        menu(row(contacts, "Alice"), 0)
        // With a null address, the edit keeps the address already in the form and changes only the
        // name.
        fill(contacts, "Alice B", null)
        assertEquals("Contact saved", ShadowToast.getTextOfLatestToast())
        backTo(contacts)
        // Editing renamed the one stored contact and did not add a second one.
        assertEquals(listOf("Alice B"), ContactObject.findByChain("ETH").map { it.name })

        row(contacts, "Alice B").findViewById<View>(R.id.layoutContact).performClick()
        // The list's result is not delivered automatically here, so its result code and intent are
        // passed to the send screen, which fills its address field from them.
        shadowOf(send).receiveResult(contacts.intent, shadowOf(contacts).resultCode, shadowOf(contacts).resultIntent)
        assertEquals(address, send.findViewById<EditText>(R.id.edtAddress).text.toString())

        send.findViewById<View>(R.id.flContact).performClick()
        // A new list is opened from the send form for the delete.
        contacts = AppStart.follow(send, ContactActivity::class.java)
        menu(row(contacts, "Alice B"), 1)
        assertTrue(ContactObject.findByChain("ETH").isEmpty())
        // Deleting the only contact brings the empty-state view back.
        assertEquals(View.VISIBLE, contacts.findViewById<View>(R.id.llNoData).visibility)
    }

    @Test
    fun aContactWithoutANameIsRefused() {
        val home = AppStart.reachHome()
        ContactActivity.start(home, 112, CoinType.ETH.name)
        val contacts = AppStart.follow(home, ContactActivity::class.java)
        contacts.findViewById<View>(R.id.addButton).performClick()
        val screen = fill(contacts, "", address)
        assertEquals("Name must not be empty", ShadowToast.getTextOfLatestToast())
        // The add screen stays open and nothing is stored.
        assertTrue(!screen.isFinishing && ContactObject.findByChain("ETH").isEmpty())
    }
}
