/*
 * Shows a screen with only a back button and an ad banner, using a separate layout for pro users.
 * start opens it without expecting a result.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.content.Context
import android.content.Intent
import android.view.View
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import app.config.AppFlags
import kotlinx.android.synthetic.main.activity_jalveno.*

class JalvenoActivity : BaseActivity() {

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_jalveno_pro else R.layout.activity_jalveno

    override fun initViews() {
        backButton.setOnClickListener(::onBackClicked)

        // Fills the adView from whichever layout was chosen, so both layouts need that id.
        loadAd(adView)
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, JalvenoActivity::class.java))
        }
    }
}
