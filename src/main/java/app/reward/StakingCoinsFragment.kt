/*
 * Shows the user's staked token amount, a rank badge, reward totals over several periods and a
 * live countdown until unstaking is allowed, all read from an activity-scoped CoinDetailViewModel.
 * onContextReady wires the buttons, observes account and reward-stat LiveData, starts a
 * once-per-second timer and triggers the first load. Account updates drive the amount, rank and
 * countdown. The timer thread computes the countdown and posts the view update to the UI thread.
 * onDestroyView cancels the timer.
 */
package app.reward

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.hide
import app.extensions.loadImageInto
import app.extensions.resolveThemeAttr
import app.extensions.show
import app.extensions.tintCompoundDrawables
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.fragment_staking_coins.*
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.RewardStats
import midas.chain.tron.model.Stake
import app.eos.delegate.CoinDetailViewModel

class StakingCoinsFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this fragment shares account, token and reward state with other
     * fragments of the same activity.
     */
    private val viewModel by viewModels<CoinDetailViewModel>(
        ownerProducer = { requireActivity() },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )
    /**
     * Looked up from the current view on each use; the !! throws if this runs before the view exists.
     */
    private val unstakeButton: View get() = view?.findViewById<View>(R.id.btnUnstake)!!
    private val stakeButton: View get() = view?.findViewById<View>(R.id.btnStake)!!

    override fun getLayoutId(): Int {
        // The pro layout must declare the same view ids, because the synthetic accessors and
        // findViewById calls below expect them.
        return if (AppFlags.isProUser()) R.layout.fragment_staking_coins_pro else R.layout.fragment_staking_coins
    }

    private var timer: Timer? = null

    override fun onContextReady(context: Context) {
        tintCompoundDrawables(tvMcashPower, resolveThemeAttr(context, R.attr.secondary_text_color))

        stakeButton.setOnClickListener {
            StakeDialog.show(childFragmentManager)
        }
        unstakeButton.setOnClickListener { viewModel.unstake() }

        imvMcashLogo.loadImageInto(getToken().logo)

        viewModel.account.observe(viewLifecycleOwner) {
            onAccountDetailChanged(it)
        }
        viewModel.rewardStats.observe(viewLifecycleOwner) {
            onRewardStatsChanged(it)
        }

        // Refreshes the unstake countdown every second
        timer = Timer()
        // TimerTask runs off the main thread, which is why updateCountdown posts to a view instead
        // of touching views directly.
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateCountdown()
            }
        }, 0, 1000)

        swipeRefreshLayout.setOnRefreshListener { reloadData() }
        // Cleared by whichever of the account or reward-stats callbacks arrives first.
        swipeRefreshLayout.isRefreshing = true

        reloadData()

    }

    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimer()
    }

    /**
     * Falls back to a default Stake while no account is loaded, so callers never see null.
     */
    private fun getStakeInfo() = viewModel.account.value?.getStake() ?: Stake()

    private fun getToken() = viewModel.token

    private fun onAccountDetailChanged(accountDetail: AccountDetail?) {
        swipeRefreshLayout.isRefreshing = false

        // Reads the stake through getStakeInfo rather than the accountDetail parameter. The raw
        // amount is shifted by the token decimals, so 1500000000 with 8 decimals gives 15.
        val stakeAmt =
            BigDecimal.valueOf(getStakeInfo().stakeAmount)
            .scaleByPowerOfTen(-getToken().decimals)
            ?.stripTrailingZeros() ?: BigDecimal.ZERO

        stakeAmount.text = stakeAmt.formatWithUnit()

        // Without a stake, the text rank replaces the badge and unstaking is disabled.
        if (stakeAmt <= BigDecimal.ZERO) {
            tvRank.show()
            this.vRank.hide()
            this.unstakeButton.isEnabled = false
        } else {
            this.tvRank.hide()
            this.vRank.show()
            unstakeButton.isEnabled = true
            val rank = run {
                // toLong truncates the fraction, so 9999.7 still lands in the first band and
                // 12345.6 counts as 12345, the warrior band.
                val sAmt = stakeAmt.toLong()
                if (sAmt in 0..9999) {
                    R.drawable.node_apprentice
                } else if (sAmt in 10000..49999) {
                    R.drawable.node_warrior
                } else if (sAmt in 50000..499999) {
                    R.drawable.node_guardian
                } else if (sAmt in 500000..4999999) {
                    R.drawable.node_jedi
                } else {
                    R.drawable.node_master
                }
            }
            vRank.setImageResource(rank)
        }

        // Refreshes the countdown and the unstake button straight away instead of waiting for the
        // next timer tick.
        updateCountdown()
    }

    private fun onRewardStatsChanged(rewardStats: RewardStats) {
        swipeRefreshLayout.isRefreshing = false
        // If there is no latest reward, tvLast keeps whatever it showed before.
        rewardStats.latest?.apply {
            setFormattedAmount(amount, this@StakingCoinsFragment.tvLast)
        }
        setFormattedAmount(rewardStats.day, this@StakingCoinsFragment.tv24h)
        setFormattedAmount(rewardStats.week, this@StakingCoinsFragment.tv7d)
        setFormattedAmount(rewardStats.month, this@StakingCoinsFragment.tv30d)
        setFormattedAmount(rewardStats.year, this@StakingCoinsFragment.tv1y)
        setFormattedAmount(rewardStats.totals, this@StakingCoinsFragment.tvAllTime)
    }

    private fun reloadData() {
        viewModel.refreshAccount()
        viewModel.loadRewardStats()
    }

    private fun setFormattedAmount(value: Long, view: TextView) {
        // Treats value as an unscaled integer with decimals as its scale, so 123456 with 6
        // decimals becomes 0.123456, and UNLIMITED means no rounding.
        view.text = BigDecimal(BigInteger.valueOf(value), getToken().decimals, MathContext.UNLIMITED)
            .formatWithUnit(
                chain = getToken().chain,
            )
    }

    private fun updateCountdown() {
        // The remaining time is clamped at zero once expireTime has passed. Then 3725 seconds
        // splits into 1 hour, 2 minutes and 5 seconds, and hours are not wrapped at 24.
        val diff = (maxOf(getStakeInfo().expireTime - System.currentTimeMillis(), 0)) / 1000
        val hours = diff / 60 / 60
        val minutes = (diff - hours * 60 * 60) / 60
        val seconds = diff - hours * 60 * 60 - minutes * 60

        // Posting to remainingTime runs the update on the UI thread. A null view skips it.
        remainingTime?.post {
            refreshCountdownView(hours, minutes, seconds, diff)
        }
    }

    private fun refreshCountdownView(hours: Long, minutes: Long, seconds: Long, diff: Long) {
        // A posted update can run after the view is gone, and unstakeButton would throw then.
        if (view == null) return
        remainingTime?.text = getString(R.string.remaining_time, hours, minutes, seconds)
        // Unstaking is enabled only when there is a positive stake and the countdown has reached
        // zero. This overrides the enabling done in onAccountDetailChanged.
        unstakeButton.isEnabled = !(getStakeInfo().stakeAmount <= 0 || diff > 0)
    }

}
