/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification. The data
 * payload decides which activity opens on tap, and it is copied into that activity's intent as
 * extras. A purchase flag in the payload also sends a device-id call to the pro repository. The
 * title, body and optional image come from the notification part of the message. The image is
 * fetched synchronously before the notification is posted on a channel that is created on demand.
 * New tokens are only logged.
 */
package com.fenbefen.wallet.helper.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.midas.api.subscribeIoMain
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.notify.NotifyActivity
import app.extensions.DailyGlideProvider
import app.pro.MidasProRepository as ProRepository

class HandleMessagingService : FirebaseMessagingService() {

    private fun showNotification(remoteMessage: RemoteMessage) {
        // Announcement messages open HomeActivity; any other or missing groupType opens
        // NotifyActivity.
        val intent = if (remoteMessage.data["groupType"] == "announcement") Intent(
            this, HomeActivity::class.java
        ) else Intent(
            this, NotifyActivity::class.java
        )
        // Every data key becomes a string extra, so the target activity reads the same keys, such
        // as groupType.
        remoteMessage.data.keys.forEach {
            intent.putExtra(it, remoteMessage.data[it])
        }

        if (remoteMessage.data["groupType"] == "midas" && remoteMessage.data["is_buy_pro"] == "true") {
            // Subscribed without handlers, and the subscription is not kept.
            ProRepository.setDeviceId().subscribeIoMain().subscribe()
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means a new message updates the extras of an
        // existing pending intent for the same activity. From Android 12 a mutability flag is
        // required, and MUTABLE is used there.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // This channel id must match the channel created below.
        val notificationBuilder = NotificationCompat.Builder(this, "MidasID")
            .setSmallIcon(R.drawable.ic_wallet_white)
            .setColor(getColor(R.color.yellow))
            .setAutoCancel(true)
            .setOngoing(false)
            .setSound(defaultSoundUri)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)

        remoteMessage.notification?.run {
            title?.also { notificationBuilder.setContentTitle(it) }
            body?.also { notificationBuilder.setContentText(it) }
            imageUrl?.also {
                val bitmap = DailyGlideProvider.createDailyGlideRequest(this@HandleMessagingService).asBitmap()
                    .load(it).submit()
                    .get()
                val bigPictureStyle = NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                notificationBuilder.setStyle(bigPictureStyle)
            }
        }


        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "MidasID"

        // Channels exist only from Android 8; creating an existing id again does not reset the
        // user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Wallet Notification Chanel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // A fixed id means each new notification replaces the one still shown.
        notificationManager.notify(
            6996, notificationBuilder.build()
        )
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        showNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("New FCM Token", "sendRegistrationToServer : $token")
    }
}
