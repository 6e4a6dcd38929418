/*
 * Shows a simple alert dialog whose title, message, icon and buttons are held in plain fields
 * filled by the nested Builder. Builder.build assigns those fields and shows the fragment in the
 * same call. onViewCreated then reads the fields to fill the layout, hiding whatever is absent.
 * Every button click runs its own handler, then dismisses the dialog. Dismissal is passed on to
 * the optional listener.
 */
package app.approve

import android.os.Bundle
import android.view.View
import android.content.DialogInterface
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.config.AppFlags
import app.extensions.hide
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class AlertDialogFragment : BaseDialogFragment() {
	private var onDismiss: ((AlertDialogFragment) -> Unit)? = null

	private var title: String? = null
	private var message: String? = null

	private var type: DialogType? = null
	/**
	 * Each pair holds a label and an optional click handler. Buttons are added to the row in list
	 * order.
	 */
	private var buttons: List<Pair<String, ((AlertDialogFragment) -> Unit)?>>? = null

	override fun getLayoutId(): Int {
		return R.layout.dialog_common_alert
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val context = view.context

		// Title
		title?.also{
			// isBlank treats a whitespace-only title like null, so "  " hides the title view just
			// as a missing title does.
			if(!it.isBlank())
				this.view?.findViewById<TextView>(ViewIds.tvTitle)!!.text = it
			else
				this.view?.findViewById<View>(ViewIds.tvTitle)!!.hide()
		} ?: this.view?.findViewById<View>(ViewIds.tvTitle)!!.hide()
		// Message
		message?.also{
			if(!it.isBlank())
				this.view?.findViewById<TextView>(ViewIds.tvMessage)!!.text = it
			else
				this.view?.findViewById<View>(ViewIds.tvMessage)!!.hide()
		}?: this.view?.findViewById<View>(ViewIds.tvMessage)!!.hide()
		// Type
		type?.also{
			this.view?.findViewById<ImageView>(ViewIds.imvType)!!.apply {
				val isProUser = AppFlags.isProUser()
				// WARNING always uses one drawable. ERROR and every other type choose between two
				// drawables by AppFlags.isProUser().
				setImageResource(when(it) {
					DialogType.WARNING -> R.drawable.ic_warning_wallet
					DialogType.ERROR -> if(isProUser) R.drawable.ic_fail_pro else R.drawable.ic_exit
					else -> if(isProUser) R.drawable.ic_success_pro else R.drawable.ic_success
				})
			}
		}?: this.view?.findViewById<View>(ViewIds.imvType)!!.hide()
		// Buttons
		buttons?.forEach {
			val title = it.first
			val onClick = it.second
			val button = Button(context).apply{
				// Width 0 with weight 1 gives each button an equal share of the row, so three
				// buttons each take a third.
				layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
				// The _4sdp margin is applied on both sides, so two neighbouring buttons are
				// separated by twice that value.
				layoutParams = (layoutParams as LinearLayout.LayoutParams).apply{
					val inV = context.resources.getDimension(R.dimen._4sdp).toInt()
					setMargins(inV, 0, inV, 0)
				}
				text = title
				if(AppFlags.isProUser()) setBackgroundResource(R.drawable.btn_primary_gradient)
				else background = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.bg_button_yellow_normal)

				setTextColor(ContextCompat.getColor(context, R.color.white))
				isAllCaps = false
				// The listener captures this pair's handler, which may be null, and passes it to
				// onButtonClick.
				setOnClickListener { view: View -> onButtonClick(onClick, this@AlertDialogFragment, view) }
			}
			this.view?.findViewById<LinearLayout>(ViewIds.layoutButtons)!!.addView(button)
		}
	}

	fun setDismissListener(onDismiss: ((AlertDialogFragment) -> Unit)?) {
		this.onDismiss = onDismiss
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The listener receives this fragment and runs after the base dismissal handling.
		if(onDismiss != null) onDismiss!!(this)
	}

	private fun onButtonClick(onClick: ((AlertDialogFragment) -> Unit)?, d: AlertDialogFragment, view: View) {
		// The click handler runs first, then dismiss runs on the dialog even when no handler was given.
		onClick?.invoke(d)
		d.dismiss()
	}

	/**
	 * There is no separate show step: build both configures the dialog and shows it.
	 */
	internal class Builder(private val manager: FragmentManager) {
		private var title: String? = null
		private var message: String? = null

		private var type: DialogType? = null
		private var cancelable = true
		private val buttons = ArrayList<Pair<String, ((AlertDialogFragment) -> Unit)?>>()
		private var dismissListener: ((AlertDialogFragment) -> Unit)? = null

		/**
		 * A null handler makes a button that only dismisses. addNegativeButton is exactly that
		 * case.
		 */
		fun addButton(label: String, onClick: ((AlertDialogFragment) -> Unit)? = null) = apply { buttons.add(label to onClick) }
		fun addNegativeButton(label: String) = addButton(label)
		fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
		fun setMessage(message: String?) = apply { this.message = message }
		/**
		 * Each call replaces the previous listener, so only one is kept.
		 */
		fun setOnDismissListener(onDismissListener: (AlertDialogFragment) -> Unit) = apply { dismissListener = onDismissListener }
		fun setTitle(title: String?) = apply { this.title = title }
		fun setType(type: DialogType?) = apply { this.type = type }

		fun build() = AlertDialogFragment().apply{
			title = this@Builder.title
			message = this@Builder.message

			type = this@Builder.type
			// Inside apply this resolves to the fragment's setCancelable, while the value comes
			// from the Builder's field.
			setCancelable(cancelable)
			// The fragment keeps a reference to the Builder's own list, not a copy.
			buttons = this@Builder.buttons
			setDismissListener(this@Builder.dismissListener)
			// Every field is assigned before show is called; the second argument is the same string
			// for every instance.
			show(manager, AlertDialogFragment::class.toString())
		}
	}
}
