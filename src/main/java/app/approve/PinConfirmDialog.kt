/*
 * Fragment dialog that collects a PIN and hands the typed text to an action supplied by the
 * caller. The Builder stores the action, shows the dialog on the given FragmentManager and then
 * assigns the action. onStart sizes the window, and onViewCreated wires the close and confirm
 * buttons.
 */
package app.approve

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.FragmentManager
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class PinConfirmDialog : BaseDialogFragment() {

    private lateinit var action: (String) -> Unit

    class Builder(private val manager: FragmentManager) {
        private lateinit var action: (String) -> Unit

        fun setAction(action: (String) -> Unit) = this.apply {
            this.action = action
        }

        fun build(): PinConfirmDialog {
            return PinConfirmDialog().also {
                it.show(manager, null)
                it.action = action
            }
        }
    }

    override fun onStart() {
        val dialog = dialog!!
        val window = dialog.window!!

        val size = Point()
        val display = window.windowManager.defaultDisplay
        display.getSize(size)

        // Width is 85% of the display width, truncated: a 1080 px display gives 918, and the
        // height wraps the content.
        val dialogWidth = (size.x * 0.85).toInt()
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        setCancelable(true)

        super.onStart()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_pin_confirm
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtons()
    }

    fun bindButtons() {
        (view?.findViewById<View>(ViewIds.closeButton) as ImageButton).setOnClickListener(::onCancelClicked)
        (view?.findViewById<View>(ViewIds.confirmButton) as Button).setOnClickListener(::onConfirmClicked)
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onConfirmClicked(view: View) {
        // The action runs before dismiss, so it gets the PIN while the dialog is still showing;
        // close dismisses without calling it.
        action((this.view?.findViewById<View>(ViewIds.pinInput) as EditText).text.toString())
        dismiss()
    }
}
