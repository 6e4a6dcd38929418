/*
 * Checks the notification flow against the server's backend. Two notifications are queued for this
 * device, and Home's bell must count both as unread. Listing the inbox marks them read on the
 * server. One notification's detail screen then shows its fields, marks it read in the local store
 * and deletes it on both sides.
 */
package com.fenbefen.wallet.screen.notify

import android.view.View
import android.widget.TextView
import app.settings.DeviceInfo
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.NotifyObject
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification inbox from the Wallet tab's bell: the unread count, the list, read marks and deletes. */
@RunWith(RobolectricTestRunner::class)
class NotifyJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theBellCountsTheUnreadAndTheInboxListsMarksReadAndDeletes() {
        val backend = AppStart.server.backend
        val device = DeviceInfo.getDeviceId()
        // Only the deposit's returned record is kept, for its id in the local read check.
        val deposit = backend.notify(device, "Deposit", "You received 1 ETH", "balance")!!
        backend.notify(device, "Whale alert", "1,000 BTC moved", "whale")
        val home = AppStart.reachHome()
        AppStart.runUntil("the bell's count") { home.findViewById<TextView>(R.id.tvBadgeCount)?.text?.toString() == "2" }

        home.findViewById<View>(R.id.notifications).performClick()
        val inbox = AppStart.follow(home, NotifyActivity::class.java)
        val list = inbox.findViewById<EmptyRecyclerView>(R.id.rvNotify)
        AppStart.row(list, "1,000 BTC moved")
        AppStart.print(inbox)
        // Just listing the inbox marks every notification read on the server, before any detail is
        // opened.
        AppStart.runUntil("all read on the server") { backend.inbox.getValue(device).all { it.read } }

        AppStart.row(list, "You received 1 ETH").performClick()
        val detail = AppStart.follow(inbox, NotifyDetailActivity::class.java)
        assertEquals("Deposit", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        // 1,700,000,060 s, in the test machines' zone (UTC).
        assertEquals("Nov 14 2023 10:14 PM", detail.findViewById<TextView>(R.id.tvTime).text.toString())
        // The local store reports 1 as the read value for the deposit once its detail has been
        // shown.
        assertEquals(1, NotifyObject.getReadById(deposit.id))
        detail.findViewById<View>(R.id.ivDelete).performClick()
        // The delete closes the detail screen, and only the whale notification is left both on the
        // server and in the local ALL list.
        AppStart.runUntil("the delete") { detail.isFinishing }
        assertEquals(listOf("Whale alert"), backend.inbox.getValue(device).map { it.title })
        assertEquals(listOf("Whale alert"), NotifyObject.listByGroupType(NotifyType.ALL).map { it.title })
    }
}
