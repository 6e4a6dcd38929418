/*
 * Lists the account's frozen energy and bandwidth entries, taken from the activity-scoped
 * CoinDetailViewModel, as cells with a live unfreeze countdown. On setup the fragment wires the
 * freeze button to a dialog and observes the account so each update rebuilds the list and stops
 * the refresh spinner. It also starts a one-second timer that redraws the list and asks the view
 * model for a fresh account. Each FrozenItem binds one asset: the amount is scaled by the token's
 * decimals, the time left is split into hours, minutes and seconds, and unfreeze is enabled only
 * once that time has run out. Tearing down the view cancels the timer.
 */
package app.reward

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.eos.delegate.CoinDetailViewModel
import app.extensions.formatWithUnit
import app.extensions.getAppDrawable
import app.extensions.getFragmentThemeColor
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.GradientTextView
import java.math.BigDecimal
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import midas.chain.tron.model.FrozenAsset

class FrozenFragment : BaseFragment() {
	/**
	 * The pro flag picks this layout, and the item layouts and button styles below follow the same
	 * flag, so both layout variants must contain every ViewIds entry used here.
	 */
	override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.fragment_frozen_pro
	else R.layout.fragment_frozen

	/**
	 * Scoped to the activity, so account and token are shared with whatever else in that activity
	 * uses this view model.
	 */
	private val viewModel by activityViewModels<CoinDetailViewModel>()

	override fun onContextReady(context: Context) {
		requireView().findViewById<Button>(ViewIds.freezeButton).setOnClickListener {
			showTipDialog()
		}

		// Each emission replaces the whole list with energy first, then bandwidth; a null account
		// or absent entries give an empty list.
		viewModel.account.observe(viewLifecycleOwner) {
			requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false

			val list = mutableListOf<FrozenAsset>()
			it?.getFrozenForEnergy()?.let {e-> list.add(e) }
			it?.getFrozenForBandwidth()?.let {e-> list.add(e) }
			requireView().findViewById<EmptyRecyclerView>(ViewIds.frozenList).setCells(list.map { FrozenItem(it) })
		}

		// Redraws the list every second so the unfreeze countdown stays current
		refreshTimer = Timer()
		// TimerTask runs off the main thread, so the redraw is posted to the list view; the
		// null-safe view lookups skip the tick when the view is already gone. It has no initial
		// delay and repeats every 1000 ms.
		refreshTimer!!.scheduleAtFixedRate(object : TimerTask() {
			override fun run() {
				view?.findViewById<EmptyRecyclerView>(ViewIds.frozenList)?.post {
					view?.findViewById<EmptyRecyclerView>(ViewIds.frozenList)?.adapter?.notifyDataSetChanged()
				}
			}
		}, 0, 1000)
		requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
			viewModel.refreshAccount()
		}
		// The spinner is turned on before the first refresh and is turned off by the account
		// observer when a result arrives.
		requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
		viewModel.refreshAccount()
		requireView().findViewById<TextView>(ViewIds.powerTitle).text = getString(R.string.mcash_power, viewModel.token.code)
	}

	/**
	 * Created during setup, then cancelled and cleared in onDestroyView so no tick outlives the
	 * view.
	 */
	private var refreshTimer: Timer? = null
	var dialogShown = false

	inner class FrozenItem(item: FrozenAsset) : CellAdapter<FrozenAsset>(item) {
		/**
		 * A getter rather than a stored value, so every bind reads the view model's current token.
		 */
		private val token: Token get() = viewModel.token

		override fun getItemLayout() = if (AppFlags.isProUser()) R.layout.item_frozen_pro
		else R.layout.item_frozen

		override fun bindItem(holder: CellViewHolder, i: Int, context: Context, t: Any?) {
			// The enum name is lowercased and its first letter raised, so ENERGY is shown as
			// "Energy".
			holder.view.findViewById<GradientTextView>(ViewIds.frozenType).text =
				item.type.name.lowercase(Locale.getDefault()).capitalize()
			if (item.type == FrozenAsset.FrozenType.BANDWIDTH) {
				holder.view.findViewById<GradientTextView>(ViewIds.frozenType).setGradientColors(
					getFragmentThemeColor(R.attr.color_decrease),
					getFragmentThemeColor(R.attr.color_decrease_light),
				)
			} else {
				holder.view.findViewById<GradientTextView>(ViewIds.frozenType).setGradientColors(
					getFragmentThemeColor(R.attr.color_increase),
					getFragmentThemeColor(R.attr.color_increase_light),
				)
			}
			// frozenBalance is a raw integer; for example, 1500000 with 6 token decimals is shown
			// as 1.5.
			holder.view.findViewById<TextView>(ViewIds.frozenAmount).text =
				BigDecimal.valueOf(item.frozenBalance).scaleByPowerOfTen(-token.decimals).formatWithUnit(
					chain = token.chain,
				)
			// Negative remainders are clamped to 0. For example, 3725000 ms left gives 3725 s,
			// then 1 hour, 125 s, 2 minutes and 5 seconds.
			val leftTime = maxOf(item.expireTime - System.currentTimeMillis(), 0) / 1000
			val hours = leftTime / 60 / 60
			var seconds = leftTime - hours * 60 * 60
			val minutes = seconds / 60
			seconds -= minutes * 60
			holder.view.findViewById<TextView>(ViewIds.remainingTime).text = context.getString(R.string.remaining_time,
				hours, minutes, seconds)

			// Because of whole-second division, under one second left already counts as 0 and
			// enables the button.
			if (leftTime > 0) {
				holder.view.findViewById<Button>(ViewIds.unfreezeButton).apply { isEnabled = false }
				if (AppFlags.isProUser())
					holder.view.findViewById<Button>(ViewIds.unfreezeButton)
						.setBackgroundResource(R.drawable.bg_grey_small_corner)
			} else {
				holder.view.findViewById<Button>(ViewIds.unfreezeButton).apply { isEnabled = true }
				if (AppFlags.isProUser())
					holder.view.findViewById<Button>(ViewIds.unfreezeButton)
						.setBackgroundResource(R.drawable.btn_primary_gradient)
				else
					holder.view.findViewById<Button>(ViewIds.unfreezeButton).background =
						getAppDrawable(R.drawable.bg_red_small_corner)

				holder.view.findViewById<Button>(ViewIds.unfreezeButton).setOnClickListener {
					// true for a bandwidth entry, false for energy.
					viewModel.unfreeze(item.type == FrozenAsset.FrozenType.BANDWIDTH)
				}
			}

		}
	}

	private fun showTipDialog() {
		FreezeBalanceDialog.show(
			childFragmentManager,
			isEnergy = dialogShown,
		)
	}

	override fun onDestroyView() {
		// Stops further ticks before the view is destroyed.
		refreshTimer?.cancel()
		refreshTimer = null
		super.onDestroyView()
	}
}
