/*
 * Shows the signed-in user's profile and lets them link Facebook, share a profile link and log
 * out. loadProfile first draws the cached UserInfo.current, then fetches fresh user info and draws
 * again. After that it builds a short link, posts it as an invite and wires the share and QR
 * buttons to it. Facebook login results only arrive because onActivityResult feeds
 * facebookCallbackManager, which then calls onLoginResult to link the account.
 */
package com.fenbefen.wallet.screen.home.setting.profile

import app.account.AccountService
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithCallback
import com.bumptech.glide.Glide
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.screen.badges.BadgesActivity
import com.fenbefen.wallet.screen.home.setting.proversion.ProVersionActivity
import com.fenbefen.wallet.screen.qrcode.PreviewQrCodeActivity
import app.config.AppFlags
import app.contactbook.ContactBookRepository
import de.hdodenhof.circleimageview.CircleImageView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.extensions.checkExpired
import app.extensions.loginWithActivity
import app.extensions.getBooleanOrDefault
import app.extensions.logError
import app.extensions.showError
import app.settings.DynamicLinkHelper
import app.settings.Logger
import app.settings.ToastHelper
import wallet.model.UserInfo
import org.json.JSONObject
import badges.TrackingEvent
import app.setup.ViewIds

class ProfileActivity : BaseActivity() {
    /**
     * One callback manager is created per activity. It is used for the expiry check and the login,
     * and receives activity results.
     */
    private val facebookCallbackManager: CallbackManager = CallbackManager.Factory.create()


    override fun initViews() {
        AccessToken.getCurrentAccessToken()?.checkExpired(facebookCallbackManager)
        findViewById<AppCompatImageView>(ViewIds.btnBack).setOnClickListener { finish() }
        findViewById<View>(ViewIds.btnLogout).setOnClickListener { showLogoutDialog() }
        findViewById<View>(ViewIds.btnBadges).setOnClickListener { BadgesActivity.start(this) }


        findViewById<View>(ViewIds.tvLinkFacebook).setOnClickListener {
            val accessToken: AccessToken? = AccessToken.getCurrentAccessToken()

            // An existing non-empty token is logged out first, so the link flow always goes
            // through a fresh login.
            val isLoggIn: Boolean = accessToken?.token?.isNotEmpty() ?: false
            if (isLoggIn) {
                LoginManager.getInstance().logOut()
            }
            LoginManager.getInstance().loginWithActivity(
                this,
                facebookCallbackManager,
                ::onLoginResult
            )
        }

        findViewById<LinearLayout>(ViewIds.btnRegisterPro).apply {
            // The Pro entry is shown only when the debug flag is on.
            visibility = if (AppFlags.isDebugEnabled()) View.VISIBLE else View.GONE
            setOnClickListener {
                ProVersionActivity.start(this@ProfileActivity)
            }
        }
        findViewById<AdView>(ViewIds.adView).also {
            loadAd(it)
        }
        loadProfile()

    }

    /**
     * Nothing happens if the result or its token is null. Errors are only logged. The toast and
     * tracking event need the response's "success" field to be true, and a missing field counts as
     * false.
     */
    private fun onLoginResult(result: LoginResult?) {
        result?.accessToken?.token?.let { accessToken ->
            subscribeIoMainResult(AccountService.instance.linkFacebookAccount(accessToken)) { result ->
                result.exceptionOrNull()?.run { logError() }
                result.onSuccess {
                    val success = it.getBooleanOrDefault("success", false)
                    if (success) {
                        ToastHelper.showStringResource(com.fenbefen.wallet.android.R.string.txt_success)
                        TrackingEvent.FACEBOOK.sendEvent(JSONObject().apply {
                            put(
                                "facebookId", AccessToken.getCurrentAccessToken()?.userId
                            )
                        })
                    }
                }
            }
        }
    }

    private fun fetchProfileInfo() {
        // This is only called when UserInfo.current is not null, so the id string comes from a
        // real user.
        val userId = UserInfo.current?.userId.toString()
        subscribeIoMainResult(DynamicLinkHelper.createShortLinkSingle("#$userId")) { result ->
            result.exceptionOrNull()?.run { logError() }
            if (result.isSuccess) {
                // Inside isSuccess, getOrDefault returns the created link. The invite is posted
                // even when the link is empty, but the views are wired only for a non-empty link.
                val link = result.getOrDefault("")
                submitProfileLink(userId, link)
                if (link.isNotEmpty()) {
                    findViewById<TextView>(ViewIds.tvProfileLink).text = link
                    findViewById<ImageView>(ViewIds.btnShareLink).setOnClickListener {
                        sendShareIntent(link)
                    }
                    findViewById<ImageView>(ViewIds.btnShowQrCode).setOnClickListener {
                        PreviewQrCodeActivity.start(this, link)
                    }
                }
            }
        }
    }

    fun loadProfile() {

        // Run both before and after the network refresh. The screen shows cached data at once, and
        // nothing is drawn if no user is cached.
        val updateViews: () -> Unit = {
            UserInfo.current?.let {
                // Pro users see the bare id, while others see it prefixed with "Midas ID: ".
                findViewById<TextView>(ViewIds.tvMidasId).text =
                    if (AppFlags.isProUser()) {
                        "${it.userId}"
                    } else {
                        "Midas ID: ${it.userId}"
                    }
                Glide.with(this).load(it.avatar)
                    .into(findViewById<CircleImageView>(ViewIds.ivAvatar))
                findViewById<TextView>(ViewIds.tvEmail).text = it.email
                findViewById<TextView>(ViewIds.tvTitle).text = it.title
            }
        }

        updateViews()

        subscribeIoMainResult(AccountService.instance.getUserInfo()) { result ->
            result.exceptionOrNull()?.let {
                // Closing the error closes the screen only when there is no cached user to show.
                showError(it, supportFragmentManager) {
                    if (UserInfo.current == null)
                        finish()
                }

            }
            // These steps run after success and failure alike. The profile link is fetched only if
            // a user is present.
            ContactBookRepository.syncAvatar()
            updateViews()
            if (UserInfo.current != null) fetchProfileInfo()
        }
    }


    /**
     * Confirming logs the user out and closes the screen when logout finishes. Cancel only
     * dismisses the dialog.
     */
    private fun showLogoutDialog() {
        AlertDialogFragment.Builder(supportFragmentManager)
            .setType(DialogType.WARNING)
            .setMessage(getString(com.fenbefen.wallet.android.R.string.msg_warning_logout))
            .addButton(
                getString(com.fenbefen.wallet.android.R.string.txt_logout),
                onClick = {
                    UserInfo.current?.logout() {
                        finish()
                    }
                }
            )
            .addButton(
                getString(com.fenbefen.wallet.android.R.string.btn_cancel)
            ).build()

    }


    /**
     * A null link posts nothing. The invite result goes to NoOpResultCallback and is dropped.
     */
    private fun submitProfileLink(userId: String, link: String?) {
        link?.let { profileLink ->
            Logger.logInfo(profileLink)
            MidasApi.postInvites(userId, profileLink).subscribeWithCallback(
                NoOpResultCallback
            )
        }
    }

    private fun sendShareIntent(link: String) {
        Intent(Intent.ACTION_SEND).run {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
            startActivity(this)
        }

    }

    companion object {
        fun start(activity: Activity) {
            Intent(activity, ProfileActivity::class.java).run {
                activity.startActivity(this)
            }
        }
    }

    override fun getLayoutId(): Int {
        // Pro users get their own layout, matching the shorter id text in loadProfile.
        return if (AppFlags.isProUser()) {
            com.fenbefen.wallet.android.R.layout.activity_profile_pro
        } else {
            com.fenbefen.wallet.android.R.layout.activity_profile
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding, Facebook login would never reach onLoginResult.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A callback of type (Boolean?, Throwable?) -> Unit that accepts the invite result and error
     * and does nothing with them.
     */
    private object NoOpResultCallback : (Boolean?, Throwable?) -> Unit {
        override fun invoke(result: Boolean?, error: Throwable?) {
            onResultIgnored(result, error)
        }

        // The outcome of posting the invite is ignored
        fun onResultIgnored(result: Boolean?, error: Throwable?) {
        }
    }
}
