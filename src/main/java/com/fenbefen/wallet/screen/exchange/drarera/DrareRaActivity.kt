/*
 * Hosts a screen whose fragments share one DrareRaViewModel, created lazily from ViewModelProvider
 * and kept for this activity across configuration changes. initViews subscribes to three streams
 * from it: loading toggles a progress dialog, getError hands errors to showError, and
 * errorLiveData messages open an error dialog. Dismissing that dialog finishes the activity, so
 * such a message always ends the screen.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.extensions.observeNotNull
import app.extensions.showError
import app.drarera.DrareRaViewModel
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity

class DrareRaActivity : BaseActivity() {

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, DrareRaActivity::class.java)
            context.startActivity(intent)
        }

    }

    /**
     * Scoped to this activity, so any ViewModelProvider keyed on it returns this same instance.
     */
    val viewModel by lazy { ViewModelProvider(this)[DrareRaViewModel::class.java] }

    override fun getLayoutId() = R.layout.activity_drarera

    override fun initViews() {
        // True shows the loading dialog and false dismisses it; both calls fetch it through
        // obtain(this) instead of keeping a reference.
        viewModel.getLoading().observe(this) {
            if (it) {
                LoadingDialog.obtain(this).show()
            } else {
                LoadingDialog.obtain(this).dismiss()
            }
        }
        viewModel.getError().observe(this) { it.showError(supportFragmentManager) }
        observeCurrency()
    }

    /**
     * Called from initViews after the loading and error observers are registered.
     */
    fun observeCurrency() {
        viewModel.errorLiveData.observeNotNull(this) { showErrorDialog(it) }
    }

    // Shows the error and closes the screen once the dialog is dismissed
    private fun showErrorDialog(message: String) {
        // Dismissal by any means calls finish(), so the user cannot stay on the screen after this
        // message.
        AlertDialogFragment.Builder(supportFragmentManager)
                .setType(DialogType.ERROR)
                .setTitle(getString(R.string.txt_error))
                .setMessage(message)
                .setOnDismissListener { finish() }
                .build()
    }

}
