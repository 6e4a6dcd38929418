/*
 * Adds raw-data and nonce fields to the gas-limit send screen and picks how the transaction is
 * sent. Debounced edits to the data field are validated and stored in data, then trigger a gas
 * estimate through the chain channel. Changes to the address also trigger an estimate, and changes
 * to the amount trigger one too when there is no data and the gas limit field is not editable. On
 * submit, non-empty data sends a raw EthereumTransaction; otherwise a plain token send carries
 * gasLimit, gasPrice and the nonce if one was typed.
 */
package app.send

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.databinding.Observable
import app.extensions.debouncedTextChanges
import app.validation.DataValidator
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import java.math.BigInteger
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction

class SendEthereumFragment : GasLimitFragment() {
   var data: String? = null
   var nonce: Long? = null
   lateinit var edtData : TransactionEditTextView
   lateinit var edtNonce : TransactionEditTextView

   override fun onPreInit() {
      super.onPreInit()
      edtData = addSubView(getString(R.string.transaction_data), "", inputType = InputType.TYPE_CLASS_TEXT)
      edtNonce = addSubView(getString(R.string.txt_nonce), "", inputType = InputType.TYPE_CLASS_NUMBER)
      edtData.etTextTev?.apply {
         // Input is handled 500 ms after the last keystroke, and the subscription goes into
         // disposables with the fragment's other subscriptions.
         debouncedTextChanges(this, 500)?.subscribe {
            // Non-empty input has to pass validation before it is used as transaction data
            if (!DataValidator.isValid(it) && it.isNotEmpty()){
               edtData.etTextTev?.error = getString(R.string.txt_invalid)
               data = null
               return@subscribe
            }
            // Empty input passes the check above, is stored and still requests an estimate.
            data = it
            fetchGasLimit()
         }?.let { disposables.add(it) }
      }
      edtNonce.etTextTev?.addTextChangedListener(object : TextWatcher{
         override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
         override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
         override fun afterTextChanged(s: Editable?) {
            // Input that does not parse as a Long sets nonce to null, so no nonce is passed on
            // submit.
            nonce = s?.toString()?.toLongOrNull()
         }
      })

      // The data field is shown only for the chain's own coin, not for other tokens.
      if (currentToken.isChain){
         edtData.visibility  = View.VISIBLE
      }else{
         edtData.visibility  = View.GONE
      }
      edtData.isEnabled = true
      edtNonce.isEnabled = true
   }

   /** The fee fields the user can type into (gas limit, gas price, data, nonce). */
   fun customFeeView(): View = requireView().findViewById(R.id.layoutFee)

   /** The standard / fast / custom fee choice. */
   fun feeOptionsView(): View = requireView().findViewById(R.id.rgFee)

   private fun fetchGasLimit() {
      // Without valid data there is nothing to estimate. The sender falls back to an empty address
      // when the wallet is missing, and a failed estimate leaves the gas limit field unchanged.
      val data = this.data ?: return
      sendTokenActivity.safeLaunch {
            val send: String = chainInfo.wallet?.address ?: ""
            (chainInfo.channel as BaseEthChannel)
               .estimateGasFor(send, viewModel.selectedAddress, data)
         }.subscribeResult {
         it.onSuccess {
            // A successful estimate overwrites whatever gas limit is in the field.
            gasLimitView.etTextTev?.setText(it.toString())
         }
      }
   }
   override fun initFeeViews() {
      super.initFeeViews()
      viewModel.address.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback(){
         override fun onPropertyChanged(p0: Observable?, p1: Int) {
            fetchGasLimit()
         }
      })

   }

   override fun initPresenter() {
      super.initPresenter()
      viewModel.amount.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback(){
         override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            if (!gasLimitView.enable){
               if (data.isNullOrEmpty()){
                  // A blank recipient is replaced by the wallet's own address, so an estimate can
                  // still be made before a recipient is entered.
                  gasPresenter.requestGasLimit(viewModel.selectedAddress.takeIf { it.isNotBlank() } ?: chainInfo.address , viewModel.amountWei)
               }
            }
         }
      })
   }

   override fun submitTransaction() {
      var value: BigInteger? = this.viewModel.amountWei
      val perValue = !currentToken.isNft
      // NFTs send the token description as the value, which BigInteger throws on if it is not an
      // integer; it is also the fallback when amountWei is null.
      if (!perValue){
         value = null
      }
      value = value ?: BigInteger(currentToken.description)
      val privateKey = NetworkWallet.walletFor(currentToken.chain).privateKey
      val data = this.data
      if (!data.isNullOrEmpty()) {
         gasPresenter.sendRawTransaction(privateKey, EthereumTransaction(
            null,
            viewModel.selectedAddress,
            nonce,
            value,
            gasPrice,
            gasLimit.toLong(),
            data
         ))
      } else {
         gasPresenter.sendToken(
            value,
            viewModel.selectedAddress,
            privateKey,
            hashMapOf<String, Any>(
               "gasLimit" to gasLimit,
               "gasPrice" to gasPrice
            ).apply {
               // The nonce key is added only when the field parsed to a number, so the presenter
               // gets no nonce entry otherwise.
               nonce?.let { this["nonce"] = it }
            }
         )
      }
   }
}
