/*
 * Runs a token send screen for UTXO-based chains, handing fee estimation and submission to the
 * SendBitcoinPresenter that initPresenter creates. initPresenter must run before feeEstimator is
 * read, because that getter casts presenter. It also watches viewModel.amount so that each edit
 * calls onFeeUpdated. Until viewModel.feeReady is set, onFeeUpdated asks the presenter for a total
 * fee; after that, it calls refreshFee, which derives the fee from maxAmount. The presenter
 * reports back through onUtxosLoaded, which recomputes the chain balance and refreshes the header
 * and fee.
 */
package app.send

import android.view.View
import android.widget.TextView

import androidx.databinding.Observable

import app.settings.ToastHelper

import app.extensions.show
import app.extensions.toMidasToken
import app.extensions.showError
import app.extensions.showMessageDialog

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.customviews.TokenHeaderView

import app.wallet.ChainWallet
import app.wallet.NetworkWallet
import app.wallet.TokenWalletApi

import midas.math.zero

import midas.base.model.UTXO

import app.approve.DialogType

import app.setup.ViewIds

import app.config.CoinType

import app.transfer2.SendBitcoinPresenter

import app.fees.UtxoListCallback

import java.math.BigInteger

open class TokenSendFragment : BaseSendFragment(), UtxoListCallback {

    /**
     * Turns the presenter's "invalid amount!" message into an insufficient-fee warning and shows
     * any other error with the generic dialog.
     */
    private fun showError(e: Throwable) {
        if (e.message == "invalid amount!") {
            getString(R.string.txt_insufficient_fee).showMessageDialog(parentFragmentManager, type = DialogType.WARNING)
        } else {
            e.showError(parentFragmentManager)
        }

        // Once feeReady is set, clicking the max view recomputes the maximum after the failure.
        if (viewModel.feeReady.get()) sendTokenActivity.findViewById<TextView>(ViewIds.tvMax).performClick()
    }

    override fun submitTransaction() {
        // The private key comes from the wallet of the token's own chain, and the parsed fee rate
        // goes in as the second argument.
        val privateKey = NetworkWallet.walletFor(currentToken.chain).privateKey
        feeEstimator.sendToken3(viewModel.amountWei, amount, viewModel.selectedAddress, privateKey, viewModel.feeReady.get())
    }

    val feeEstimator: SendBitcoinPresenter get() = presenter as SendBitcoinPresenter
    /**
     * Despite its name, this is the parsed priorityFee, used as the fee rate. "12" gives 12, and
     * an empty or non-numeric value gives 0.
     */
    val amount: BigInteger get() = viewModel.priorityFee.toBigIntegerOrNull() ?: 0.toBigInteger()
    /**
     * Asks the presenter for the spendable maximum at the current rate, using the token balance or
     * zero if that balance does not parse.
     */
    val maxAmount: BigInteger get() {
        return feeEstimator.resolveBalance(amount.toLong(), currentToken.balance.toBigIntegerOrNull() ?: zero())!!
    }

    override fun onUtxosLoaded(utxos: List<UTXO>?, error: Throwable?) {
        // Ignore results once the fragment is no longer attached
        if (activity == null) return

        val fragmentManager = parentFragmentManager
        // The error dialog gets a callback that calls onBackPressed on the send activity.
        error?.showError(fragmentManager) { sendTokenActivity.onBackPressed() }
        utxos?.let {
            // Only chain tokens other than OMNI replace their balance with the UTXO total. UTXOs
            // of 1000 and 2500 give "3500".
            if (currentToken.isChain && currentToken.chain != CoinType.OMNI.name) {
                currentToken.balance = utxos.sumOf { utxo -> utxo.amount.toLong() }.toString()
            }
        }
        sendTokenActivity.findViewById<TokenHeaderView>(ViewIds.tokenHeader).setTokenData(currentToken)
        if (viewModel.feeReady.get()) refreshFee()
    }

    override fun onPreInit() {
        edtFee = addSubView(requireContext().getString(R.string.txt_fee), viewModel.gasPrice, feeUnit)
    }

    override fun initFeeViews() {
        super.initFeeViews()

        view?.findViewById<View>(ViewIds.rbCustom)!!.show()
    }


    override fun onFeeUpdated() {
        // Nothing is estimated while the rate is empty or the amount is zero.
        if ((viewModel.priorityFee.isEmpty() || (viewModel.amountWei == 0.toBigInteger()))) return
        if (viewModel.feeReady.get()){
            refreshFee()
        }else{
            feeEstimator.estimateTotalFee(viewModel.amountWei, viewModel.feeReady.get(), amount.toLong()) { fee, err ->
                if (err != null) showError(err)
                if (fee != null) {
                    updateFeeText(fee.toBigDecimal())
                }
            }
        }
    }

    override fun refreshFee() {
        if (feeEstimator.utxos.isEmpty()) {
            ToastHelper.showMessage(getString(R.string.txt_insufficient_fee))
        }else{
            if (currentToken.isChain){
                // Chain tokens take the fee as balance minus maxAmount. A balance of 10000 with a
                // maxAmount of 9774 gives a fee of 226.
                val fee = currentToken.balance.toBigInteger().subtract(maxAmount)
                updateFeeText(fee.toBigDecimal())
            }else{
                // Other tokens estimate a total fee for sending maxAmount, with feeReady passed as
                // false.
                feeEstimator.estimateTotalFee(maxAmount, false, amount.toLong()) { fee, err ->
                    if (err != null) showError(err)
                    if (fee != null) {
                        updateFeeText(fee.toBigDecimal())
                    }
                }
            }
        }
    }

    override fun getFeeAmount(): Long {
        // Returns the chainId of chainInfo, which must be a ChainWallet.
        return (chainInfo as ChainWallet).chainId
    }
    override fun getFeeDecimals(): Int = 0
    open val feeUnit: String get() = "satoshis/byte"

    override fun initPresenter() {
        val chainCode = (NetworkWallet.walletFor(currentToken.chain) as TokenWalletApi).getNetworkType()
        // Passes this fragment as the UtxoListCallback, so loaded UTXOs arrive in onUtxosLoaded.
        presenter = SendBitcoinPresenter(NetworkWallet.walletFor(currentToken.chain).address, token2, this, chainCode)

        viewModel.amount.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                onFeeUpdated()
            }
        })
    }
}
