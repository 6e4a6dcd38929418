/*
 * Gives Ethereum-style sends an editable gas limit and gas price. The total fee is gasLimit ×
 * gasPrice, with the price scaled from Gwei text by 9 decimals. SendEthereumPresenter estimates
 * the limit when the speed leaves custom mode and whenever the amount changes. In custom mode the
 * user types the limit instead. onPreInit has to create gasLimitView before any speed or estimate
 * callback reads it.
 */
package app.send

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.databinding.Observable
import app.extensions.show
import app.extensions.toBigDecimalOrZero
import app.extensions.toMidasToken
import app.transfer2.SendEthereumPresenter
import app.fees.GasLimitCallback
import app.chain4.FeeData
import app.setup.ViewIds
import app.wallet.NetworkWallet
import app.wallet.TokenWalletApi
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.send.SendSpeedListener.FeeSpeed as SendFeeSpeed
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

open class GasLimitFragment : BaseSendFragment(), GasLimitCallback {
    protected lateinit var gasLimitView: TransactionEditTextView
    /**
     * 1000000000 is 1 at the 9 decimals of getFeeDecimals; this value stays until a positive fee
     * is parsed.
     */
    var gasPrice = BigInteger.valueOf(1000000000L)
        private set
    /**
     * Stays at this default until an estimate or a valid typed value arrives.
     */
    var gasLimit = BigInteger.valueOf(21000)

    val gasPresenter: SendEthereumPresenter
        get() = presenter as SendEthereumPresenter

    override fun onGasLimitEstimated(estimatedLimit: BigInteger?, error: Throwable?) {
        // A null estimate keeps the previous limit; the error is only printed.
        gasLimit = estimatedLimit ?: gasLimit
        // The field is written only while it is not editable, so a custom limit being typed is
        // never overwritten.
        if (!gasLimitView.enable) gasLimitView.text = gasLimit.toString()
        error?.printStackTrace()
    }

    override fun onFeeLoaded(fee: FeeData?, e: Throwable?) {
        fee?.let {
            viewModel.gasPrice = BigDecimal(it.standard, getFeeDecimals(), MathContext.UNLIMITED).stripTrailingZeros().toPlainString()
            viewModel.priorityFee = BigDecimal(it.fast, getFeeDecimals(), MathContext.UNLIMITED).stripTrailingZeros().toPlainString()
            // Kept apart, as applying the standard tier writes the fee field into priorityFee.
            viewModel.fastFee = viewModel.priorityFee
            onFeeSpeedSelected(SendFeeSpeed.standard)
        }
    }

    override fun onPreInit() {
        val gasMsg = getString(R.string.gas_limit)
        gasLimitView = addSubView(gasMsg, gasLimit.toString(), "Gas")
        val gasPriceMsg = getString(R.string.gas_price)
        edtFee = addSubView(gasPriceMsg, viewModel.gasPrice, "Gwei")

        gasLimitView.etTextTev?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Empty, non-numeric, zero or negative input keeps the last limit, so clearing the
                // field leaves the limit at, for example, 21000.
                gasLimit = editable.toString().toBigIntegerOrNull()?.takeIf { it > BigInteger.ZERO } ?: gasLimit
                onFeeUpdated()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun initFeeViews() {
        super.initFeeViews()
        // Shows again the custom option that the base class hides.
        view?.findViewById<View>(ViewIds.rbCustom)?.show()
    }

    override fun onFeeUpdated() {
        if (viewModel.priorityFee.isEmpty()) return

        // "30" becomes 30 × 10^9 = 30000000000; a zero or unparsable fee keeps the previous price.
        gasPrice = viewModel.priorityFee.toBigDecimalOrZero().takeIf { it > BigDecimal.ZERO }
                ?.scaleByPowerOfTen(getFeeDecimals())?.toBigInteger() ?: gasPrice
        // With limit 21000, that price gives 630000000000000 in smallest units.
        updateFeeText(getTotalFee())
    }

    override fun refreshFee() {
        viewModel.updateMaxAmount(getTotalFee())
    }

    override fun getFeeAmount(): Long {
        // Feeds the base getFeeData and the zero check in initFeeViews with the current gas price.
        return gasPrice.toLong()
    }

    override fun getFeeDecimals(): Int {
        return 9
    }

    override fun onFeeSpeedSelected(type: SendFeeSpeed) {
        super.onFeeSpeedSelected(type)
        // The check happens before enable is updated, so an estimate is requested only when
        // leaving custom mode; an onFeeLoaded switch from standard to standard requests nothing.
        if (gasLimitView.enable && type != SendFeeSpeed.custom) {
            // A blank recipient falls back to the wallet's own address.
            gasPresenter.requestGasLimit(viewModel.selectedAddress.takeIf { !it.isBlank() } ?: chainInfo.address, viewModel.amountWei)
        }
        gasLimitView.enable = type == SendFeeSpeed.custom
    }

    override fun initPresenter() {
        presenter = SendEthereumPresenter(currentToken.toMidasToken(), this, (chainInfo as TokenWalletApi).getNetworkType())
        // The first estimate uses only the wallet's own address, before any amount is known.
        gasPresenter.requestGasLimit(chainInfo.address)
        // Re-estimates the gas limit whenever the amount changes, unless a custom limit is being entered
        viewModel.amount.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (!gasLimitView.enable) {
                    gasPresenter.requestGasLimit(viewModel.selectedAddress.takeIf { !it.isBlank() } ?: chainInfo.address, viewModel.amountWei)
                }
            }
        })
    }

    fun getTotalFee(): BigDecimal {
        // The result is in smallest units with no scaling, as onFeeUpdated and refreshFee both
        // expect.
        return BigDecimal(gasLimit.multiply(gasPrice))
    }

    override fun submitTransaction() {
        val amount = when {
            currentToken.isNft -> null
            else -> viewModel.amountWei
        } ?: BigInteger(currentToken.description)

        val pk = NetworkWallet.walletFor(currentToken.chain).privateKey
        // Gas values go as the only extras, so any extras set through the base class are not sent
        // on this path.
        gasPresenter.sendToken(amount, viewModel.selectedAddress, pk, hashMapOf("gasLimit" to gasLimit, "gasPrice" to gasPrice))
    }
}
