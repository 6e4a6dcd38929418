/*
 * Provides a send screen whose fee is fixed and always shown: the fee input is created hidden, the
 * fee section stays open, and the fee options and expand control are turned off.
 */
package app.send

import android.view.View
import android.widget.RelativeLayout
import app.extensions.hide
import app.extensions.show
import com.fenbefen.wallet.android.R

open class SendFeeFragment : BaseSendFragment() {
   /**
    * Open so subclasses can show a different unit in the fee view.
    */
   open val feeUnit : String
      get() = currentToken.chain
   /**
    * The fee view is built from the gas price and shown in feeUnit, then kept hidden and stored as
    * edtFee.
    */
   override fun onPreInit() {
      val feeView = addSubView(requireContext().getString(R.string.txt_fee), viewModel.gasPrice, feeUnit)
      feeView.hide()
      this.edtFee = feeView
   }

   override fun initFeeViews() {
      super.initFeeViews()
      requireView().findViewById<View>(R.id.layoutFee).show()
      requireView().findViewById<View>(R.id.rgFee).hide()
      // Turning off the expand button and hiding its arrow keeps the fee section from being
      // collapsed.
      requireView().findViewById<RelativeLayout>(R.id.btnExpandFee).isEnabled = false
      requireView().findViewById<View>(R.id.tvFeeArrowDown).hide()

   }

}
