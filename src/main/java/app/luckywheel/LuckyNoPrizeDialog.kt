/*
 * Shows a dialog with no title and no way to cancel when a lucky-wheel spin wins nothing, and the
 * companion create only calls the constructor. onCreate requests the no-title feature before
 * setContentView, makes the window background transparent and wires the close icon, which is the
 * only control this class ties to dismiss.
 */
package app.luckywheel

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class LuckyNoPrizeDialog(context: Context) : Dialog(context) {

    companion object LuckyNoPrizeDialogFactory {

        fun create(context: Context): LuckyNoPrizeDialog {
            return LuckyNoPrizeDialog(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(R.layout.dialog_lucky_no_prize)
        findViewById<ImageView>(ViewIds.ivCloseNoPrize).setOnClickListener(this::onCloseClicked)
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }
}
