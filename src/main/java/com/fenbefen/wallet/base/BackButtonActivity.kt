/*
 * Base activity that puts each screen inside a shared layout with a back button and inflates the
 * subclass layout into its content frame.
 */
package com.fenbefen.wallet.base

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.fenbefen.wallet.android.R

abstract class BackButtonActivity : BaseActivity() {

    private fun setupBackButton() {
        findViewById<AppCompatImageView>(R.id.btn_action_left).setOnClickListener(this::onBackButtonClick)
    }

    private fun onBackButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Makes the on-screen button behave like the system back key.
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_md_base)
        // A layout id of zero or less skips inflation and leaves the content frame empty.
        if (getLayoutId() > 0) View.inflate(this, getLayoutId(), findViewById<FrameLayout>(R.id.master_content))
        // Runs after inflation so that the lookups here and in initViews find their views.
        setupBackButton()
        initViews()
        addNetworkDecor()
    }

}
