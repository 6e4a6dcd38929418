/*
 * Shows block rewards in a RecyclerView, each row with the block number, a relative time and an
 * amount formatted with the view model's current token. Rows are diffed by equality of Reward
 * values, and tapping a row opens that block's reward page in an in-app web view.
 */
package app.reward

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.webview.WebViewActivity
import app.config.CoinType
import app.config.AppFlags.isProUser
import app.extensions.formatWithUnit
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_mcashchain_reward.view.*
import midas.chain.tron.model.Reward
import app.settings.DateUtils
import app.eos.delegate.CoinDetailViewModel

class RewardAdapter(private val viewModel: CoinDetailViewModel) : ListAdapter<Reward, RewardAdapter.RewardViewHolder>(RewardDiffCallback()) {

    /**
     * Read on every access, so rows bound after the token changes use its new decimals and chain.
     */
    private val token: Token
        get() = viewModel.token

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        val layout = if (isProUser()) R.layout.item_mcashchain_reward_pro else R.layout.item_mcashchain_reward
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return RewardViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        getItem(position).let { reward: Reward ->
            holder.containerView.apply {
                portfolioRewardBlockNum.text = reward.blockNumber.toString()
                // Block time is divided by 1000 before the relative-time call, e.g. 5000 becomes
                // 5.
                portfolioRewardTimeAgo.text = DateUtils.timeAgo(reward.blockTime.div(1000))
                portfolioRewardAmount.text = reward.amount.toBigInteger()?.toBigDecimal(token.decimals)?.formatWithUnit(chain = token.chain)
                setOnClickListener {
                    // Link out to the block's reward page
                    val urlWithoutTrxPart = CoinType.MCASH.explorerUrl.replace("transaction", "block")
                    // replace swaps every occurrence of transaction for block in the explorer URL,
                    // then the block number and /rewards are appended, e.g. block 42 ends in
                    // 42/rewards.
                    WebViewActivity.launch(it.context, "$urlWithoutTrxPart${reward.blockNumber}/rewards")
                }
            }
        }
    }

    /**
     * Diff callback to perform item comparison when submitting a list
     */
    class RewardDiffCallback : DiffUtil.ItemCallback<Reward>() {

        /**
         * Identity uses full equality too, so a reward with any changed field is treated as a
         * removed row plus a new one, not an update.
         */
        override fun areItemsTheSame(oldItem: Reward, newItem: Reward): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Reward, newItem: Reward): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * ViewHolder class for Reward items
     */
    class RewardViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
}
