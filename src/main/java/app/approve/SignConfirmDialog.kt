/*
 * Shows a signing confirmation dialog with amount, receiver, fee and memo rows. Confirming
 * requires a PinDialog check before the callback's onConfirm runs. When a domain is set, the user
 * can also pick a delay, which is stored per domain in AppPreferences. The Builder creates the
 * dialog and subscribes a one-shot listener to a PublishSubject. initViews emits on that subject
 * once listeners are wired, and that emission is what fills the views. dismiss reports onDismiss
 * to the callback except while a confirmation is being dismissed.
 */
package app.approve

import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import app.config.AppFlags
import app.extensions.show
import app.settings.AppPreferences
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.base.DropDown

internal class SignConfirmDialog(var callback: ConfirmCallback?) : BaseCoroutineFragment() {
	/**
	 * Only Builder.build assigns this. An instance made any other way fails with
	 * UninitializedPropertyAccessException when initViews emits.
	 */
	private lateinit var subject: io.reactivex.subjects.PublishSubject<Boolean>
	/**
	 * Holds 0 by default, a positive offset for the timed options, or -1 for any option past the
	 * fourth.
	 */
	private var delayMillis = 0L
	/**
	 * While empty, the delay row is never shown and no delay is stored.
	 */
	private var domain = ""

	override fun getLayoutId() =
		if(AppFlags.isProUser()) R.layout.dialog_confirm_base_pro
		else R.layout.dialog_confirm_base

	override fun initViews() {
		// With back and outside taps disabled, the dialog closes only through the close icon or
		// the confirm flow.
		setCancelable(false)
		view?.findViewById<ImageView>(ViewIds.imvClose)!!.setOnClickListener(::onCancelClick)
		view?.findViewById<Button>(ViewIds.btnConfirm)!!.setOnClickListener(::onConfirmClick)
		if (domain.isNotEmpty()) {
			view?.findViewById<View>(ViewIds.viewDelayConfirm)!!.show()
			view?.findViewById<TextView>(ViewIds.tvSigningMessage)!!.text = getString(R.string.dapp_signing_message, domain)
			// Lazy, so the dropdown is built only on the first tap of the delay text.
			val popupMenu by lazy {
				val options = resources.getStringArray(R.array.dapp_delay_options).toList()
				DropDown.Builder(requireContext(), options)
					.setAnchorView(view?.findViewById(ViewIds.tvDelay))
					.setOnItemClickListener { _, _, position, _ ->
						delayMillis = when (position) {
							// The position indexes dapp_delay_options; for example position 2
							// gives 30 * 60 * 1000 = 1,800,000 ms.
							0 -> 0L
							1 -> 15 * 60 * 1000L    // 15 minutes
							2 -> 30 * 60 * 1000L    // 30 minutes
							3 -> 60 * 60 * 1000L    // 1 hour
							else -> -1L
						}
						view?.findViewById<TextView>(ViewIds.tvDelay)!!.text = options[position]
					}
					.build()
			}
			view?.findViewById<TextView>(ViewIds.tvDelay)!!.setOnClickListener { popupMenu.show() }
		}
		// This emission runs the Builder's subscriber, which fills the views. It must come after
		// the view exists.
		subject.onNext(true)
	}

	override fun onStart() {
		val window = dialog?.window!!
		val size = Point()
		val display = window.windowManager.defaultDisplay
		display.getSize(size)
		// The window is 90% of the display width; on a 1080 px display the width is 972 px.
		val width = (size.x * 0.9).toInt()
		window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
		window.setGravity(Gravity.CENTER)
		super.onStart()
	}

	override fun dismiss() {
		super.dismiss()
		// Runs after every dismissal, including the close icon and a failed PIN check.
		callback?.onDismiss()
	}

	private fun onCancelClick(view: View) {
		dismiss()
	}

	private fun onConfirmClick(view: View) {
		PinDialog.show(requireActivity()) { verified ->
			// The callback is cleared while dismissing after a confirmation so onDismiss is not reported
			val callbackBefore = callback
			if (verified) {
				if (domain.isNotEmpty()) {
					// A positive delay becomes an absolute deadline: for 15 minutes that is now +
					// 900,000 ms. The values 0 and -1 are stored unchanged.
					val time = if (delayMillis > 0L) System.currentTimeMillis() + delayMillis else delayMillis
					// The stored JSON object is read, the entry for this domain is added or
					// replaced, and the object is written back. Confirming the same domain again
					// overwrites the earlier entry.
					AppPreferences.putJson("DAPP_CONFIRM_DELAY", AppPreferences.getJson("DAPP_CONFIRM_DELAY").apply { put(domain, time) })
				}
				callback?.onConfirm()
				callback = null
			}
			// Dismissal happens whether or not the PIN was verified. When verification fails the
			// callback is still set, so onDismiss is reported.
			dismiss()
			// Restoring keeps the callback for any later dismiss call on this instance.
			callback = callbackBefore
		}
	}

	class Builder(private val manager: FragmentManager) {
		/**
		 * Calling build without setCallback throws when callback is read.
		 */
		private lateinit var callback: ConfirmCallback
		private var domain = ""
		/**
		 * The default icon is chosen from AppFlags.isProUser() at the moment the Builder is
		 * constructed.
		 */
		private var logo = if (AppFlags.isProUser()) R.drawable.ic_swap_1_pro else R.drawable.ic_send_logo
		private var title = ""
		private var titleAmount = R.string.txt_amount
		private var amount = ""
		private var amountUnit = ""
		private var receiver = ""
		private var fee = ""
		private var feeUnit = ""
		private var memo = ""

		fun setCallback(callback: ConfirmCallback): Builder {
			this.callback = callback
			return this
		}

		fun setDomain(domain: String): Builder {
			this.domain = domain
			return this
		}

		fun setAmount(amount: String, amountUnit: String = "", @StringRes title: Int = R.string.txt_amount): Builder {
			this.amount = amount
			this.amountUnit = amountUnit
			this.titleAmount = title
			return this
		}

		fun setFee(fee: String, feeUnit: String = ""): Builder {
			this.fee = fee
			this.feeUnit = feeUnit
			return this
		}

		fun setIcon(@DrawableRes icon: Int): Builder {
			this.logo = icon
			return this
		}

		fun setMemo(memo: String): Builder {
			this.memo = memo
			return this
		}

		fun setReceiver(receiver: String): Builder {
			this.receiver = receiver
			return this
		}

		fun setTitle(title: String): Builder {
			this.title = title
			return this
		}

		fun build() = SignConfirmDialog(callback).apply {
			domain = this@Builder.domain
			val obsv = io.reactivex.subjects.PublishSubject.create<Boolean>()
			subject = obsv
			lateinit var disposable: io.reactivex.disposables.Disposable
			// Declaring disposable as lateinit lets the subscriber dispose its own subscription on
			// the first value. The views are therefore filled once, and later emissions are
			// ignored.
			disposable = obsv.subscribe {
				disposable.dispose()
				view?.findViewById<ImageView>(ViewIds.imvLogo)!!.setImageResource(logo)
				view?.findViewById<TextView>(ViewIds.tvSuggest)!!.text = title
				view?.findViewById<TextView>(ViewIds.tvAmountTitle)!!.setText(titleAmount)
				view?.findViewById<TextView>(ViewIds.tvAmount)!!.text = amount
				view?.findViewById<TextView>(ViewIds.tvAmountUnit)!!.text = amountUnit
				view?.findViewById<TextView>(ViewIds.tvSendTo)!!.text = receiver
				view?.findViewById<TextView>(ViewIds.tvFee)!!.text = fee
				view?.findViewById<TextView>(ViewIds.tvFeeUnit)!!.text = feeUnit
				view?.findViewById<TextView>(ViewIds.tvMemo)!!.text = memo
				// A row is hidden when its string is empty. The logo, title and amount title are
				// always set.
				view?.findViewById<View>(ViewIds.viewAmount)!!.visibility = if (amount.isEmpty()) View.GONE else View.VISIBLE
				view?.findViewById<View>(ViewIds.viewReceiver)!!.visibility = if (receiver.isEmpty()) View.GONE else View.VISIBLE
				view?.findViewById<View>(ViewIds.viewFee)!!.visibility = if (fee.isEmpty()) View.GONE else View.VISIBLE
				view?.findViewById<View>(ViewIds.viewMemo)!!.visibility = if (memo.isEmpty()) View.GONE else View.VISIBLE
			}
			// The dialog is shown with a null tag, so it cannot be found later by tag.
			show(manager, null)
		}
	}

}
