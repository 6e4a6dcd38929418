/*
 * Shows the row that holds the fee expand button while hiding the button itself.
 */
package app.send

import android.view.View
import android.widget.RelativeLayout
import app.extensions.hide
import app.extensions.show
import com.fenbefen.wallet.android.R

open class SendFeeLayoutFragment: MemoFragment() {
   override fun initFeeViews() {
      super.initFeeViews()
      (requireView().findViewById<RelativeLayout>(R.id.btnExpandFee).parent as View).show()
      requireView().findViewById<View>(R.id.btnExpandFee).hide()
   }
}
