/*
 * Hosts the login form fragment and waits on EventBus for LoginFragment.LoginSuccessEvent. When
 * that event arrives, it finishes itself, and first opens ProfileActivity if the OPEN_PROFILE
 * extra allows. The activity registers on EventBus in initViews and unregisters in onDestroy, so
 * success events reach it only while it is alive.
 */
package com.fenbefen.wallet.screen.login

import android.content.Context
import android.content.Intent
import android.view.View
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.screen.home.setting.profile.ProfileActivity
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.Subscribe
import app.settings.registerEventBus
import app.settings.unregisterEventBus

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * openProfile defaults to true. Callers that only need the user signed in, and want to
         * come back to their own screen, pass false.
         */
        fun start(context: Context, openProfile: Boolean = true) {
            context.startActivity(Intent(context, LoginActivity::class.java).apply {
                putExtra("OPEN_PROFILE", openProfile)
            })
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initViews() {
        btnBack.setOnClickListener(this::onBackClicked)
        registerEventBus()

        // Unregister EventBus for login fragment
        supportFragmentManager.findFragmentById(R.id.loginFragment)?.let {
            it.unregisterEventBus()
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops a late success event from being delivered to
        // an activity that is being torn down.
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe
    fun eventUserLoginSuccess(event: LoginFragment.LoginSuccessEvent) {
        // The fallback is true, matching start's default. An intent without the extra therefore
        // still opens the profile.
        if (intent.getBooleanExtra("OPEN_PROFILE", true)) {
            ProfileActivity.start(this)
        }
        finish()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

}
