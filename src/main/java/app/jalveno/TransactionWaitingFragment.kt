/*
 * Shows what the user must send and where for the transaction held in an activity-scoped view
 * model. The screen has a QR code of the pay-in address, an instruction sentence with the amount
 * and currency tinted, and copy-to-clipboard rows for the address and, when present, the extra ID.
 * The QR subscription and its bitmap are kept in fields so onDestroyView can cancel the work and
 * free the bitmap.
 */
package app.jalveno

import android.content.Context
import android.graphics.Bitmap
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.config.AppFlags
import app.extensions.getCapitalizedString
import app.extensions.getFragmentThemeColor
import app.midas.api.subscribeIoMain
import qrcode.QrCodeRenderer
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_jalveno_transaction_waiting.*

class TransactionWaitingFragment : BaseFragment() {

  private val viewModel by activityViewModels<JalvenoTransactionViewModel>()
  private var disposable: Disposable? = null
  private var qrBitmap: Bitmap? = null

  companion object {
    fun newInstance() = TransactionWaitingFragment()
  }

  override fun getLayoutId(): Int = if (AppFlags.isProUser())
    R.layout.fragment_jalveno_transaction_waiting_pro
  else
    R.layout.fragment_jalveno_transaction_waiting

  override fun onContextReady(context: Context) {
    // The QR bitmap is generated inside the Single and delivered to the subscribe callback. On
    // error the bitmap is null, so only the progress bar is hidden and no image is set.
    disposable = Single.create<Bitmap> { emitter ->
      emitter.onSuccess(QrCodeRenderer.generateQR(context, viewModel.transaction.payinAddress))
    }.subscribeIoMain().subscribe { bitmap, e ->
      progressBar.visibility = View.GONE
      bitmap?.let {
        qrBitmap = it
        qrCodeImage.setImageBitmap(it)
      }
    }

    val amount = formatPayinAmount(viewModel.transaction)
    val currency = viewModel.transaction.currencyTo.toUpperCase()
    val string = getString(R.string.jalveno_send_instruction, amount, currency)
    val spannableString = SpannableString(string)
    // Each tint is placed at the first occurrence of its text, so the formatted instruction string
    // must contain the amount and the currency code exactly as built above.
    val amountStart = string.indexOf(amount)
    val currencyStart = string.indexOf(currency)
    spannableString.setSpan(
        ForegroundColorSpan(getFragmentThemeColor(R.attr.secondary_text_color)),
        amountStart, amountStart + amount.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannableString.setSpan(
        ForegroundColorSpan(getFragmentThemeColor(R.attr.secondary_text_color)),
        currencyStart, currencyStart + currency.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    instructionText.setText(spannableString, TextView.BufferType.SPANNABLE)

    addressText.text = viewModel.transaction.payinAddress
    copyAddressLayout.setOnClickListener {
      ClipboardHelper.copyToClipboard("address", viewModel.transaction.payinAddress)
      val addressTitle = getString(R.string.txt_address)
      ToastHelper.showMessage(getCapitalizedString(R.string.msg_copy_alert, addressTitle))
    }

    // Show/hide extra ID field based on whether the transaction requires it
    val extraId = viewModel.transaction.payinExtraId
    // The row is shown only for a non-blank extra ID; null, empty and whitespace-only values hide
    // it.
    llCopyExtraId.visibility = when {
      extraId.isNullOrBlank() -> View.GONE
      else -> View.VISIBLE
    }
    if (!extraId.isNullOrBlank()) {
      extraIdLabel.text = ExtraIdLabels.extraIdLabel(viewModel.transaction.currencyFrom)
      extraIdText.text = viewModel.transaction.payinExtraId
      llCopyExtraId.setOnClickListener {
        // The value is read again at click time, and the click does nothing if it has become null.
        val extraIdValue = viewModel.transaction.payinExtraId ?: return@setOnClickListener
        ClipboardHelper.copyToClipboard("extraId", extraIdValue)
        ToastHelper.showMessage(getCapitalizedString(R.string.msg_copy_alert, "Extra ID"))
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Disposing keeps a late QR result from touching views that are already destroyed.
    disposable?.takeIf { !it.isDisposed }?.let {
      it.dispose()
    }
    // Recycling frees the bitmap's pixel memory, and the image view must not draw it afterwards.
    // The check avoids recycling it twice.
    qrBitmap?.let {
      if (!it.isRecycled) {
        it.recycle()
      }
    }
  }

}
