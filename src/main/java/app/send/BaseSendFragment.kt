/*
 * Sends a token from the shared send screen and passes wallet callbacks on to the view model and
 * the hosting activity. Fee tiers arrive in onFeeLoaded and are turned into plain decimal strings
 * by getFeeDecimals. The standard tier is then put into the fee field, and onFeeUpdated shows
 * priorityFee, scaled back up, as the fee text. initFeeViews builds the lateinit presenter, so it
 * has to run before onResume and submitTransaction use it. Broadcast outcomes reach the activity
 * as a Result.
 */
package app.send

import android.view.View
import android.widget.RelativeLayout
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.chain4.FeeData
import app.extensions.hide
import app.setup.ViewIds
import app.transfer2.SendTokenPresenter
import app.fees.WalletCallback
import app.wallet.NetworkWallet
import app.wallet.TokenWalletApi
import app.wallet.bridge.BroadcastResponse
import app.extensions.formatAmount
import app.extensions.toMidasToken
import app.extensions.toBigDecimalOrZero
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.send.SendSpeedListener.FeeSpeed as SendFeeSpeed
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import midas.base.model.Token
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.HashMap

open class BaseSendFragment : BaseSendCryptoFragment(), WalletCallback {
    lateinit var presenter: SendTokenPresenter
    private var extras: HashMap<String, Any>? = null
    /**
     * Read only through getFeeAmount; while it stays 0, initFeeViews hides the expand-fee row and
     * getFeeData reports a zero fee.
     */
    private var feeAmount = 0L

    var memoView: TransactionEditTextView? = null

    val token2: Token get() {
        return currentToken.toMidasToken()
    }

    fun getExtras(): HashMap<String, Any>? {
        return extras
    }

    override fun onTransactionSent(response: BroadcastResponse?, e: Throwable?) {
        // If both a response and an error arrive, the activity gets two results, the success
        // first.
        response?.let { sendTokenActivity.run { onTransactionResult(Result.success(it.txHash)) } }
        e?.let { sendTokenActivity.run { onTransactionResult(Result.failure<String>(e)) } }
    }

    open fun initPresenter() {
        // chainInfo has to implement TokenWalletApi for this cast to succeed.
        presenter = SendTokenPresenter(token2, this, (chainInfo as TokenWalletApi).getNetworkType())
    }

    override fun onFeeUpdated() {
        // This reverses the scaling done in onFeeLoaded, so "0.5" with 9 decimals becomes
        // 500000000.
        updateFeeText(viewModel.priorityFee.toBigDecimalOrZero().scaleByPowerOfTen(getFeeDecimals()))
    }

    override fun onFeeSpeedSelected(type: SendFeeSpeed) {
        // Returns early until the fee field exists, because onFeeLoaded calls this method.
        if (!isEdtFeeInitialized()) return

        // Any other speed, custom included, leaves the field as the user typed it.
        if (type == SendFeeSpeed.fast) {
            edtFee.text = viewModel.fastFee
        } else if (type == SendFeeSpeed.standard) {
            edtFee.text = viewModel.gasPrice
        }
    }

    override fun onFeeLoaded(fee: FeeData?, e: Throwable?) {
        fee?.let {
            // The two-argument BigDecimal divides by 10^decimals, so a standard value of
            // 25000000000 with 9 decimals is stored as "25".
            viewModel.gasPrice = BigDecimal(it.standard, getFeeDecimals(), MathContext.UNLIMITED).stripTrailingZeros().toPlainString()
            viewModel.priorityFee = BigDecimal(it.fast, getFeeDecimals(), MathContext.UNLIMITED).stripTrailingZeros().toPlainString()
            // Kept apart, as applying the standard tier writes the fee field into priorityFee.
            viewModel.fastFee = viewModel.priorityFee
            onFeeSpeedSelected(SendFeeSpeed.standard)
        }
    }

    open fun getFeeDecimals(): Int {
        return token.decimals
    }

    open fun getFeeAmount(): Long {
        return feeAmount
    }

    override fun verifyAmount(fee: BigInteger, action: (active: Boolean) -> Unit) {
        LoadingDialog.dismiss(sendTokenActivity)
        // The raw fee is shown in whole token units, using the same scaling as onFeeLoaded.
        val feeDecimal = BigDecimal(fee, token.decimals, MathContext.UNLIMITED)
        val formattedFee = feeDecimal.formatAmount(chain = currentToken.chain, decimal = token.decimals)

        AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(getString(R.string.address_inactive_title))
                .setMessage(getString(R.string.address_inactive_message, formattedFee))
                .addButton(getString(R.string.btn_cancel))
                .addButton(getString(R.string.txt_confirm)) {
                    LoadingDialog.show(sendTokenActivity)
                    action(true)
                }.build()
    }

    override fun initFeeViews() {
        super.initFeeViews()
        view?.findViewById<View>(ViewIds.rbCustom)?.hide()
        // Hides the parent container, not only the button, and only when getFeeAmount is zero.
        if (getFeeAmount() == 0L) (view!!.findViewById<RelativeLayout>(ViewIds.btnExpandFee).parent as View).hide()
        // Runs after super.initFeeViews, so the base views exist before the presenter is created.
        initPresenter()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    fun setExtras(extras: HashMap<String, Any>?) {
        this.extras = extras
    }

    override fun getFeeData(): FeeData {
        // Because this goes through getFeeAmount, a subclass override changes the fee reported
        // here.
        return FeeData(BigInteger.valueOf(getFeeAmount()))
    }

    open fun submitTransaction() {
        // An NFT, or a null amountWei, falls back to the token description parsed as a BigInteger;
        // a non-numeric description throws NumberFormatException.
        val amount = when {
            currentToken.isNft -> null
            else -> viewModel.amountWei
        } ?: BigInteger(currentToken.description)

        // A null extras map is sent as an empty map.
        presenter.sendToken2(amount, viewModel.fee.toBigInteger(), viewModel.selectedAddress,
                NetworkWallet.walletFor(currentToken.chain).privateKey, extras ?: hashMapOf())
    }
}
