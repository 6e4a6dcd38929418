/*
 * Adds success and warning dialogs, and a main-thread coroutine context tied to the activity's
 * lifetime, to the back-button base activity. Both dialog methods do nothing while the activity is
 * finishing. They build the dialog through the fragment manager and pass the dismissed fragment to
 * an optional callback. Every coroutine runs under one supervisor job, which onDestroy cancels.
 */
package com.fenbefen.wallet.base

import com.fenbefen.wallet.android.R
import app.approve.AlertDialogFragment
import app.approve.DialogType
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

abstract class AlertActivity : BackButtonActivity() {
    /**
     * Parent of every coroutine started in this scope; as a supervisor, one child's failure does
     * not cancel its siblings.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    protected open fun showSuccess(listener: ((AlertDialogFragment) -> Unit)?) {
        if (isFinishing) return
        AlertDialogFragment.Builder(supportFragmentManager).setMessage(
            getString(R.string.txt_success)
        ).setType(DialogType.SUCCESS).setOnDismissListener { listener?.invoke(it) }.build()
    }

    protected open fun showWarning(message: String, listener: ((AlertDialogFragment) -> Unit)? = null) {
        if (isFinishing) return
        AlertDialogFragment.Builder(supportFragmentManager).setMessage(message)
            .setType(DialogType.WARNING).setOnDismissListener { listener?.invoke(it) }.build()
    }

    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + supervisorJob

    override fun onDestroy() {
        // Cancelling the context cancels supervisorJob and every child still running, so none
        // resumes on Main after destruction.
        coroutineContext.cancel()
        super.onDestroy()
    }
}
