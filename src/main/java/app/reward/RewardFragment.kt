package app.reward

import android.content.Context
import android.graphics.Paint
import android.os.CountDownTimer
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.screen.webview.WebViewActivity
import app.config.AppFlags.isProUser
import app.extensions.hide
import app.extensions.show
import kotlinx.android.synthetic.main.fragment_mcashchain_reward.*
import kotlinx.android.synthetic.main.fragment_mcashchain_reward.view.*
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.Reward
import app.eos.delegate.CoinDetailViewModel
import app.wallet.McashWallet

class RewardFragment : BaseFragment() {

    private val viewModel: CoinDetailViewModel by activityViewModels()
    var canClaim: Boolean = false
    private var countDownTimer: CountDownTimer? = null

    override fun getLayoutId(): Int = if (isProUser()) R.layout.fragment_mcashchain_reward_pro else R.layout.fragment_mcashchain_reward

    override fun onContextReady(context: Context) {

        // Open the reward history in the explorer
        tvViewAll.setOnClickListener {
            openRewardsOnExplorer(context, it)
        }

        // Pro layouts get no underline and no divider decoration.
        if (!isProUser()) {
            // Underline the view all link
            tvViewAll.paintFlags = tvViewAll.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Divider line between cells
            recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // Instantiate and assign a reward adapter to the recycler view
        val coinAdapter = RewardAdapter(viewModel)
        recyclerView.adapter = coinAdapter

        // Observe account, to allow claiming if there is an allowance
        viewModel.account.observe(viewLifecycleOwner) { accountDetail: AccountDetail? ->
            swipeRefreshLayout.isRefreshing = false
            // Set claim available
            canClaim = (accountDetail?.getAllowance() ?: 0) > 0
            // Update the claim button and countdown
            updateClaimCountdown()
        }

        // Observe rewards from view model and pass into adapter
        viewModel.rewards.observe(viewLifecycleOwner) { rewards: List<Reward> ->
            // Stop refreshing animation
            swipeRefreshLayout.isRefreshing = false
            // Only show the recycler view if we have rewards
            if (rewards.isEmpty()) {
                llTitleWrapper.hide()
                recyclerView.hide()
                tvViewAll.hide()
                llNoData.show()
            } else {
                llNoData.hide()
                llTitleWrapper.show()
                recyclerView.show()
                tvViewAll.show()
                coinAdapter.submitList(rewards)
            }
        }

        // Claim rewards
        claim.setOnClickListener { onClaimClicked(it) }

        // Assign refresh listener to refresh the data
        swipeRefreshLayout.setOnRefreshListener(::onRefreshRequested)

        // Show refresh animation and reload data
        swipeRefreshLayout.isRefreshing = true
        // The first load shows the refresh spinner. Each observer clears it when its data arrives.
        reloadData()
    }

    /**
     * Stops the timer when the view goes away, so no further ticks fire.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Cancel count down timer
        countDownTimer?.cancel()
    }

    private fun updateClaimCountdown() {
        // Cancel existing count down timer
        countDownTimer?.cancel()
        // Updating countdown
        val accountDetail = viewModel.account.value ?: return
        // Returns early while the account LiveData holds no value. A result of zero or
        // less means the withdraw time has already passed.
        val withdrawTimestamp = accountDetail.getLatestWithdrawTime() - System.currentTimeMillis()
        // With no wait left, the button follows canClaim. While a wait remains, it keeps its
        // current state until the timer finishes.
        if (withdrawTimestamp <= 0) {
            // Enable the claim button if a claim is possible
            view?.claim?.isEnabled = canClaim
        } else {
            // Create count down timer with millisecond remaining
            countDownTimer = object : CountDownTimer(withdrawTimestamp, 1000) {
                override fun onFinish() {
                    // Enable the claim button if a claim is possible
                    view?.claim?.isEnabled = canClaim
                }

                // Splits the remaining time. For example, 3,725,000 ms is 3725 s, which gives 1
                // hour, then 125 s, which gives 2 minutes and 5 seconds.
                override fun onTick(millisUntilFinished: Long) {
                    // Hours, minutes and seconds remaining
                    var seconds = millisUntilFinished / 1000
                    val hours = (seconds / 60) / 60
                    seconds -= hours * 60 * 60
                    val minutes = seconds / 60
                    seconds -= minutes * 60
                    // Show the remaining time
                    view?.remainingTime?.text = getString(R.string.remaining_time, hours, minutes, seconds)
                }
            }.start()
        }
    }

    private fun reloadData() {
        viewModel.refreshAccount()
        viewModel.loadRewards()
    }

    private fun onRefreshRequested() {
        reloadData()
    }

    private fun onClaimClicked(view: View) {
        // Once a withdraw is sent, the button stays disabled until the reloaded account updates it
        // again.
        if (canClaim) {
            viewModel.withdraw()
            reloadData()
            claim.isEnabled = false
        }
    }


    private fun openRewardsOnExplorer(context: Context, view: View) {
        WebViewActivity.launch(context, "https://explorer.example/#/address/${McashWallet.address}/rewards")
    }

}
