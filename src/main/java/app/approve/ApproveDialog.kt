/*
 * Shows a centered dialog asking the user to approve a token allowance carried in an Ethereum
 * transaction. After the approve button, a PIN dialog must succeed before approve() runs.
 * approve() decodes the spender and requested value from the transaction data, re-encodes the call
 * with the chosen amount, and sends a zero-value copy of the transaction through the channel. The
 * Builder is the only way to create the dialog; build() also sets the success callback that
 * approve() later calls with the transaction hash, and shows the dialog.
 */
package app.approve

import android.annotation.SuppressLint
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.model.Transaction
import app.extensions.asBigInteger
import app.extensions.asDecimal
import app.extensions.formatWithUnit
import app.extensions.rxSingle
import app.extensions.selectIf
import app.extensions.showError
import app.extensions.toWalletToken
import midas.math.fromBigInteger
import midas.math.getDecimalZero
import midas.math.getZero
import midas.math.movePointByPowerOfTen
import midas.math.parseDecimal
import midas.math.toPrefixedHexString
import midas.base.model.Token
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction
import midas.chain.eth.data.AbiParameter
import profile.ProfileManager
import app.setup.ViewIds
import app.wallet.NetworkWallet

class ApproveDialog private constructor(
    val helper: NetworkWallet,
    val transaction: EthereumTransaction,
    val token: Token
) : BaseCoroutineFragment() {

    /**
     * The cast runs on every access, and a channel of any other type throws ClassCastException.
     */
    val channel: BaseEthChannel
        get() = helper.channel as BaseEthChannel

    /**
     * Must be assigned before approve() succeeds, or reading it throws
     * UninitializedPropertyAccessException; Builder.build() assigns it right after construction.
     */
    lateinit var onApproveSuccess: (txId: String) -> Unit

    override fun getLayoutId(): Int = R.layout.dialog_approve

    override fun onStart() {
        // change the size of dialog to 90% of window size, center
        // do it before call super class method
        val window = dialog?.window!!
        val size = Point()
        window.windowManager.defaultDisplay.getSize(size)
        // On a display 1080 px wide the dialog becomes 972 px wide, and its height follows its
        // content.
        window.setLayout((size.x * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        super.onStart()
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        // Amounts are shown in whole units: a raw amount of 1500000 for a token with 6 decimals
        // becomes 1.5, formatted with up to 8 decimals and the symbol. The fee uses the channel
        // token's decimals and symbol, not the approved token's.
        val feeContractToken = channel.token
        val fee = transaction.getFee()
        val rawFee = fee.fromBigInteger().movePointByPowerOfTen(-feeContractToken.decimals).asDecimal()
        val formattedFee = rawFee.formatWithUnit(symbol = feeContractToken.symbol, maxDecimals = 8)

        requireView().findViewById<AppCompatTextView>(ViewIds.tvTitle).text = "Approve " + token.symbol
        // Appends the network name in parentheses to the label text that the layout already holds.
        requireView().findViewById<TextView>(ViewIds.tvNetwork).text =
            requireView().findViewById<TextView>(ViewIds.tvNetwork).text.toString() +
                " (" + helper.network.name + ")"
        requireView().findViewById<TextView>(ViewIds.tvFrom).text = helper.address
        requireView().findViewById<TextView>(ViewIds.tvTo).text = transaction.to
        requireView().findViewById<TextView>(ViewIds.tvFee).text = formattedFee
        // Set approval Radio button content
        requireView().findViewById<AppCompatRadioButton>(ViewIds.rbTransactionValue).text =
            transaction.amount.asBigInteger().toBigDecimal(token.decimals)
                .formatWithUnit(symbol = token.symbol, maxDecimals = 8)

        // Bind cancel button listener
        requireView().findViewById<AppCompatImageView>(ViewIds.btnClose)
            .setOnClickListener(::onCancelClicked)

        // Bind approve button listener
        requireView().findViewById<Button>(ViewIds.btnApprove)
            .setOnClickListener(::onApproveClicked)
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onApproveClicked(view: View) {
        // approve() runs only when the PIN dialog reports approval; a refused PIN leaves this
        // dialog open.
        PinDialog.show(requireActivity()) { approved ->
            if (approved) {
                approve()
            }
        }
    }

    fun approve() {
        // transaction.data is read as an approve(address, uint256) call: the first decoded value
        // is the spender, and the last, parsed as a decimal, is the requested allowance.
        val (spender, value) = channel.decodeAbi(
            "approve",
            transaction.data,
            listOf(AbiParameter.address(), AbiParameter.uint256())
        ).let { it.first() to parseDecimal(it.last()).toBigInteger() }

        // selectIf gets the checked state of rbRequestedAmount together with the decoded allowance
        // and transaction.amount, and its result is the allowance written back.
        val inputValue = selectIf(
            requireView().findViewById<AppCompatRadioButton>(ViewIds.rbRequestedAmount).isChecked,
            value,
            transaction.amount
        )

        val data = channel.encodeAbi(
            "approve", listOf(
                AbiParameter.address().copy(value = spender),
                AbiParameter.uint256().copy(value = inputValue.toPrefixedHexString())
            )
        )

        // Show loading
        val activity = requireActivity() as BaseActivity
        // Loading is shown before the asynchronous send and hidden first in the result handler, so
        // it closes on both failure and success.
        activity.showLoading()

        rxSingle {
            // The copy carries zero native value, so the re-encoded approve call is the
            // transaction's only payload; transfer is given the wallet's private key.
            val tx = transaction.copy(amount = getZero(), data = data)
            channel.transfer(helper.privateKey, tx)
        }.subscribeResult {
            activity.dismissLoading()

            it.onFailure { error ->
                error.showError(parentFragmentManager)
            }

            it.onSuccess { result ->
                Transaction.createOutgoing(
                    result.txHash,
                    channel.token.toWalletToken(),
                    getDecimalZero(),
                    token.tokenId
                )
                // The caller receives the transaction hash, and only then does the dialog close.
                onApproveSuccess(result.txHash)
                dismiss()
            }
        }
    }

    /**
     * Call all three setters before build(): each backing property is lateinit, and build() throws
     * if it reads one that was never set.
     */
    class Builder(
        private val manager: FragmentManager,
        private val helper: NetworkWallet
    ) {

        private lateinit var tx: EthereumTransaction
        private lateinit var token: Token
        private lateinit var onApproveSuccess: (String) -> Unit

        fun setOnApproveSuccess(callback: (txId: String) -> Unit): Builder {
            this.onApproveSuccess = callback
            return this
        }

        fun setToken(token: Token): Builder {
            this.token = token
            return this
        }

        fun setTransaction(tx: EthereumTransaction): Builder {
            this.tx = tx
            return this
        }

        fun build(): ApproveDialog {
            val dialog = ApproveDialog(helper, tx, token)
            dialog.onApproveSuccess = onApproveSuccess
            // Touching outside closes the dialog, and show() is called here with no tag, so
            // callers of build() never show it themselves.
            dialog.setCancelableOnTouchOutside(true)
            dialog.show(manager, null)
            return dialog
        }
    }
}
