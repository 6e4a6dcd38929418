/*
 * Feeds FCM data messages to HandleMessagingService and follows the notification it posts to the
 * screen its tap opens. push creates the service and delivers the message. It then requires
 * exactly one posted notification and returns the intent saved in that notification's content
 * PendingIntent. The groupType field picks the target: "balance" opens the NotifyActivity inbox,
 * and "announcement" opens HomeActivity with an AnnouncementDialog that shows the message's title
 * and body.
 */
package com.fenbefen.wallet.helper.fcm

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import app.announcement.AnnouncementDialog
import app.settings.DeviceInfo
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.notify.NotifyActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages as FCM delivers them to the running app: the system notification and where its tap leads. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** Delivers a data message to the app's messaging service; the intent of the notification it posts. */
    private fun push(vararg data: Pair<String, String>): Intent {
        // A fresh service is built for each push, and its onCreate runs before the message
        // arrives.
        val service = Robolectric.buildService(HandleMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())
        // single() fails if the message posts no notification or more than one.
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return shadowOf(posted.contentIntent).savedIntent
    }

    @Test
    fun aPushMessagePostsANotificationWhoseTapOpensTheInbox() {
        // The inbox lists the server's notifications for this device, so the row the test looks
        // for is placed there first.
        AppStart.server.backend.notify(DeviceInfo.getDeviceId(), "Deposit", "You received 1 ETH", "balance")
        AppStart.reachHome()
        val tap = push("groupType" to "balance", "title" to "Deposit", "body" to "You received 1 ETH")
        assertEquals(NotifyActivity::class.java.name, tap.component!!.className)
        // Starts the inbox with the tap's intent, as the system would.
        val inbox = Robolectric.buildActivity(NotifyActivity::class.java, tap).setup().get()
        // Looks up the inbox row that carries the pushed body text.
        AppStart.row(inbox.findViewById<EmptyRecyclerView>(R.id.rvNotify), "You received 1 ETH")
    }

    @Test
    fun anAnnouncementOpensOnHome() {
        AppStart.reachHome()
        val tap = push("groupType" to "announcement", "title" to "New chains", "body" to "Polygon is here")
        assertEquals(HomeActivity::class.java.name, tap.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, tap).setup().get()
        // The dialog is added after the activity starts, so the test waits for its view.
        AppStart.runUntil("the announcement") { home.supportFragmentManager.fragments.any { it is AnnouncementDialog && it.view != null } }
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<AnnouncementDialog>().single().requireView()
        // The title and the description come from the push's data.
        assertEquals("New chains", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Polygon is here", dialog.findViewById<TextView>(R.id.tv_description).text.toString())
    }
}
