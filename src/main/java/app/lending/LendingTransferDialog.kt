/*
 * Shows a transfer dialog for one asset, where the user types an amount and a mode flag decides
 * whether the offered balance is loanVaillable or total. initViews wires the swap, max, cancel and
 * confirm controls and then calls refreshLabels. Each swap flips loanMode and runs refreshLabels
 * again, so the shown balance and the from/to labels always follow the flag. Confirming validates
 * and parses the typed amount, passes it to the callback with an action code chosen by the mode,
 * then dismisses. Pro users get their own layout, and refreshLabels fills its labels differently.
 */
package app.lending

import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.config.AppFlags
import app.settings.ToastHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import java.math.BigDecimal

class LendingTransferDialog(
    var total: BigDecimal,
    var loanVaillable: BigDecimal,
    private var symbol: String,
    var callback: (amount: BigDecimal, action: Int) -> Unit
) : BaseCoroutineFragment() {
    /**
     * Starts as true, so the first refresh shows loanVaillable and a confirm without swapping
     * sends action 4.
     */
    var loanMode: Boolean = true;

    override fun onStart() {
        // The width is 85% of the display width, truncated to an int (a 1080 px wide display gives
        // 918 px), and the height wraps the content.
        dialog?.window!!.run {
            setLayout(Point().run {
                windowManager.defaultDisplay.getSize(this)
                (x * 0.85).toInt()
            }, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setCancelableOnTouchOutside(true)
            setCancelable(true)
        }
        super.onStart()
    }

    override fun getLayoutId(): Int {
        // refreshLabels checks the same flag, so the layout chosen here and the label branch it
        // fills match as long as the flag does not change while the dialog is open.
        return if (AppFlags.isProUser()) {
            R.layout.layout_lending_transfer_pro
        } else {
            R.layout.layout_lending_transfer
        }
    }

    /**
     * Every lookup here uses requireView, which throws if the fragment's view has not been created
     * yet.
     */
    override fun initViews() {
        requireView().findViewById<TextView>(ViewIds.tvSymbol).text = symbol

        requireView().findViewById<TextView>(ViewIds.tvTitle).text = getString(R.string.transfer) + " (" + symbol + ")"

        requireView().findViewById<ImageView>(ViewIds.ivSwap).setOnClickListener {
            toggleMode(
                it
            )
        }
        requireView().findViewById<TextView>(ViewIds.tvMax).setOnClickListener {
            fillMaxAmount(
                it
            )
        }
        requireView().findViewById<TextView>(ViewIds.tvCancel).setOnClickListener {
            closeDialog(
                it
            )
        }
        requireView().findViewById<TextView>(ViewIds.tvConfirm).setOnClickListener {
            confirmTransfer(
                it
            )
        }

        refreshLabels()
    }

    private fun toggleMode(view: View) {
        loanMode = !loanMode
        refreshLabels()
    }

    /**
     * toPlainString keeps the filled text free of exponent notation, so a balance of 1E+3 appears
     * as 1000 and later parses back to the same value.
     */
    private fun fillMaxAmount(view: View) {
        requireView().findViewById<EditText>(ViewIds.etAmount)
            .setText(if (loanMode) loanVaillable.toPlainString() else total.toPlainString())
    }

    private fun closeDialog(view: View) {
        dismiss()
    }

    private fun confirmTransfer(view: View) {
        // Blank or non-numeric input is rejected before parsing, and the dialog stays open.
        if (requireView().findViewById<EditText>(ViewIds.etAmount).text?.toString()?.toBigDecimalOrNull() == null) {
            ToastHelper.showMessage(getString(R.string.msg_invalid_amount))
            return
        }

        // The check above has already confirmed the text parses, so this constructor does not
        // throw here; input such as 12.50 keeps its scale and arrives as 12.50.
        val amount = BigDecimal(requireView().findViewById<EditText>(ViewIds.etAmount).text.toString())
        // The callback gets 4 in loan mode and 3 otherwise, and the dialog closes only after the
        // callback returns.
        callback.invoke(amount, if (loanMode) 4 else 3)
        dismiss()
    }

    private fun refreshLabels() {
        if (loanMode) {
            if (AppFlags.isProUser()) {
                // In the pro layout the amount and the label sit in separate views, so this view
                // gets only the number and symbol, e.g. 250 BTC.
                requireView().findViewById<TextView>(ViewIds.tvAvailable).text =
                    loanVaillable.toPlainString() + " " + symbol

                val availInterest = requireView().findViewById<TextView>(ViewIds.tvAvailableLabel)
                // findViewById returns null when the layout has no view with that id, so this
                // label is filled only if it exists.
                if (availInterest != null) {
                    availInterest.text =
                        getString(R.string.available_crypto, ":").replace(" ", "")
                }

                requireView().findViewById<TextView>(ViewIds.tvTransferFrom).text =
                    (getString(R.string.transfer_from, "").replace(":", "").trim())

                requireView().findViewById<TextView>(ViewIds.tvTransferTo).text =
                    (getString(R.string.transfer_to, "").replace(":", "").trim())
            } else {
                // In the standard layout the amount and symbol are inserted into the
                // available_crypto format string instead of a separate label.
                requireView().findViewById<TextView>(ViewIds.tvAvailable).text =
                    getString(R.string.available_crypto, loanVaillable.toPlainString() + " " + symbol)

                requireView().findViewById<TextView>(ViewIds.tvTransferFrom).text =
                    (getString(R.string.transfer_from, "").replace(":", ""))

                requireView().findViewById<TextView>(ViewIds.tvTransferTo).text =
                    (getString(R.string.transfer_to, "").replace(":", ""))
            }
        } else {
            if (AppFlags.isProUser()) {
                requireView().findViewById<TextView>(ViewIds.tvAvailable).text =
                    total.toPlainString() + " " + symbol

                val avail = requireView().findViewById<TextView>(ViewIds.tvAvailableLabel)
                if (avail != null) {
                    avail.text =
                        getString(R.string.available_crypto, ":").replace(" ", "")
                }

                // Outside loan mode the from and to texts are swapped, so the direction shown
                // reverses. Colons are removed in both layouts, and the pro layout also trims the
                // text.
                requireView().findViewById<TextView>(ViewIds.tvTransferFrom).text =
                    (getString(R.string.transfer_to, "").replace(":", "").trim())
                requireView().findViewById<TextView>(ViewIds.tvTransferTo).text =
                    (getString(R.string.transfer_from, "").replace(":", "").trim())
            } else {
                requireView().findViewById<TextView>(ViewIds.tvAvailable).text =
                    getString(R.string.available_crypto, total.toPlainString() + " " + symbol)

                requireView().findViewById<TextView>(ViewIds.tvTransferFrom).text =
                    (getString(R.string.transfer_to, "").replace(":", ""))
                requireView().findViewById<TextView>(ViewIds.tvTransferTo).text =
                    (getString(R.string.transfer_from, "").replace(":", ""))
            }
        }
    }
}
