/*
 * Shows one notification passed in by start and lets the user delete it. start packs the
 * NotifyObject as a parcelable extra keyed by its class name and launches for a result. initViews
 * reads it back, fills the icon, title, time and message, and wires the back and delete buttons. A
 * successful server delete also removes the local copy and returns result code 96 to the caller,
 * with the id under "deleted_id".
 */
package com.fenbefen.wallet.screen.notify

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import app.config.AppFlags
import app.midas.api.subscribeWithCallback
import app.setup.ViewIds
import app.settings.DateUtils
import app.settings.ToastHelper
import notification.NotificationRepository

import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.NotifyObject

import java.net.UnknownHostException

class NotifyDetailActivity : BaseActivity() {
    companion object {
        fun start(activity: Activity, notifyObj: NotifyObject, requestCode: Int) {
            val i = Intent(activity, NotifyDetailActivity::class.java)
            i.putExtra(NotifyObject::class.java.name, notifyObj)
            activity.startActivityForResult(i, requestCode)
        }
    }

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_notify_detail_pro else R.layout.activity_notify_detail

    override fun initViews() {
        // A missing extra is treated as fatal; the exception message is the extras text, or the
        // data string when there are no extras.
        val notifyObject = intent.getParcelableExtra<NotifyObject>(NotifyObject::class.java.name)
                ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
        // Unknown group types fall back to the ALL icon through fromTypeName.
        findViewById<ImageView>(ViewIds.ivIcon).setImageResource(NotifyType.fromTypeName(notifyObject.groupType).getIconRes())
        findViewById<TextView>(ViewIds.tvTitle).text = notifyObject.title
        findViewById<TextView>(ViewIds.tvTime).text = DateUtils.formatTimestamp(notifyObject.time, "MMM dd yyyy h:mm a")
        findViewById<TextView>(ViewIds.tvMessage).text = notifyObject.message
        findViewById<ImageView>(ViewIds.ivBack)
                .setOnClickListener {
                    onBackPressed()
                }

        findViewById<ImageView>(ViewIds.ivDelete).setOnClickListener {
            NotificationRepository.deleteNotification(notifyObject.id).subscribeWithCallback { deleted, error ->
                if (deleted != null) {
                    NotifyObject.deleteById(notifyObject.id)
                    val result = Intent()
                    result.putExtra("deleted_id", notifyObject.id)
                    setResult(96, result)
                    finish()
                }
                if (error != null) {
                    error.printStackTrace()
                    // UnknownHostException means the host name could not be resolved, so it is
                    // reported as offline mode; any other error gets the retry message.
                    if (error is UnknownHostException) {
                        ToastHelper.showMessage(getString(R.string.msg_offline_mode))
                    } else {
                        ToastHelper.showMessage(getString(R.string.msg_error_try_again))
                    }
                }
            }
        }
        loadAd(findViewById(ViewIds.adView))
    }
}
