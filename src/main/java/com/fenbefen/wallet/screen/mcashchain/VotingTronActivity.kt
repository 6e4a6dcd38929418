/*
 * Shows the Tron super node list and lets the user sort it, search it and vote with their frozen
 * TRX. initViews starts everything: it fetches the witnesses into superNodes and displayedNodes,
 * and it fetches the account and observes it. Account updates fill the stake and vote labels and
 * set voteAddress. updateSelectedNode then matches voteAddress against superNodes and marks the
 * match in the adapter. Sorting replaces displayedNodes with a new list and a new VoteAdapter,
 * while search refills displayedNodes in place. A vote commits the whole frozen balance and then
 * refreshes the account.
 */
package com.fenbefen.wallet.screen.mcashchain

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import crypto.AddressEncoding
import app.config.AppFlags.isProUser
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.midas.api.subscribeIoMainResult
import app.reward.VoteAdapter
import app.settings.TooltipFactory
import app.setup.ViewIds
import app.tron.TronChainService
import app.wallet.TronWallet
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.TokenHeaderView
import java.math.BigInteger
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.TronSuperNode
import midas.chain.tron.model.Vote
import midas.math.longToBigDecimal

class VotingTronActivity : BackButtonActivity(), VoteAdapter.VoteListener {
    private val tokenLazy = lazy {
        intent.getParcelableExtra<Token>(Token::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
    }
    private val token by tokenLazy

    /**
     * Decimal places of TRX, used to scale the raw frozen amount. It falls back to 0, which leaves
     * the amount unscaled, when no TRX token is found.
     */
    private val tokenDecimals = Token.findBySymbolAndChain("TRX")?.decimals ?: 0

    private val tronServiceLazy = lazy { TronWallet.keyService as TronChainService }
    val tronService by tronServiceLazy
    /**
     * Frozen total scaled down by tokenDecimals and truncated, so with 6 decimals a raw 5500000
     * gives 5. It is ZERO when no account is cached yet or when the conversion yields null.
     */
    private val tokenBalance: BigInteger
        get() {
            val acc = TronWallet.account.value
            return acc?.let { it.getTotalFrozen().longToBigDecimal()?.scaleByPowerOfTen(-tokenDecimals)?.toBigInteger() }
                ?: BigInteger.ZERO
        }

    /**
     * Stays null until the witness fetch succeeds, and serves as the unfiltered source for search
     * and vote matching.
     */
    private var superNodes: List<TronSuperNode>? = null
    private var sortOrder = SortOrder.DEFAULT
    private var displayedNodes = mutableListOf<TronSuperNode>()
    /**
     * Base58 address of the current vote, where empty means no vote is known yet and matching is
     * skipped.
     */
    private var voteAddress: String = ""

    enum class SortOrder{
        DEFAULT, TITLE_ASC, TITLE_DESC, APR_ASC, APR_DESC
    }
    private var adapter : VoteAdapter? = null

    companion object Launcher {
        fun start(context: Context, token: Token) {
            val intent = Intent(context, VotingTronActivity::class.java)
            intent.putExtra(Token::class.java.name, token)
            context.startActivity(intent)
        }
    }

    /**
     * Reads the account cached at call time, so it warns only if that value gives a zero balance.
     */
    private fun showZeroBalanceWarning() {
        if (tokenBalance == BigInteger.ZERO) {
            AlertDialogFragment.Builder(supportFragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(getString(R.string.tron_voting_warning_title))
                .setMessage(getString(R.string.tron_voting_warning_content))
                .build()
        }
    }

    private fun loadSuperNodes() {
        subscribeIoMainResult(safeLaunch { tronService.getWitnesses() }) { result ->
                if (result.isSuccess) {
                    superNodes = result.getOrThrow()
                    displayedNodes.addAll(superNodes!!)
                    sortOrder = SortOrder.DEFAULT
                    // Sorting builds the adapter, so it must come before updateSelectedNode, which
                    // marks the selection on that adapter. Otherwise a vote that arrived earlier
                    // would not be highlighted.
                    sortNodes(sortOrder)
                    updateSelectedNode()
                }
                // Runs on failure as well as success, but on success exceptionOrNull is null and
                // nothing is shown.
                result.exceptionOrNull()?.let { showError(it, supportFragmentManager) }
        }
    }

    private fun updateSelectedNode() {
        // Both the account observer and the node fetch call this, since either may finish first.
        // The second caller is the one that finds both voteAddress and superNodes set.
        if (voteAddress.isNotEmpty()) {
            // The voted address is converted to the format used by the super node list before matching
            val hexAdress = tronService.getNodeClient().formatAddress(voteAddress, AddressEncoding.base58())
            // The comparison ignores case, and if several nodes share the address the last one
            // wins.
            val selectedNode = superNodes?.findLast { v -> v.address.equals(hexAdress, true) }
            findViewById<TextView>(ViewIds.tvSelectedNode).text = selectedNode?.name
            selectedNode?.address?.let { adapter?.setSelectedId(it) }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateAccountInfo(acc: AccountDetail) {
        // Accounts without a vote leave the labels and voteAddress unchanged.
        acc.getVote()?.also { vote ->
            findViewById<TextView>(ViewIds.tvStakeBalance).text = tokenBalance.toString()
            findViewById<TextView>(ViewIds.tvVoteCount).text = vote.voteCount.toString()
            voteAddress = vote.voteAddress ?: ""
            updateSelectedNode()
        }
    }

    private fun onAccountChanged(acc: AccountDetail?) {
        acc?.also { updateAccountInfo(it) }
    }

    private fun setupListHeader() {
        findViewById<TextView>(ViewIds.tvShareLabel).text = getString(R.string.txt_share)
        findViewById<TextView>(ViewIds.tvAprLabel).text = "APR"
        findViewById<LinearLayout>(ViewIds.llShare).setOnClickListener { view -> onShareClicked(view) }
        findViewById<LinearLayout>(ViewIds.llNameSort).setOnClickListener { view -> onTitleSortClicked(view) }
        findViewById<LinearLayout>(ViewIds.llAprSort).setOnClickListener { view -> onAprSortClicked(view) }
        findViewById<ImageView>(ViewIds.ivNameSort).show()
        findViewById<ImageView>(ViewIds.ivVoteSort).show()
        findViewById<ImageView>(ViewIds.ivStatusAbout).show()
    }

    private fun onShareClicked(v: View) {
        TooltipFactory.createTooltipBuilder(v.context).anchorView(v).text(getString(R.string.sharing_tron)).build().show()
    }

    /**
     * Any order other than TITLE_ASC switches to TITLE_ASC, and TITLE_ASC switches to TITLE_DESC.
     * For example, DEFAULT goes to ASC, then DESC, then ASC again.
     */
    private fun onTitleSortClicked(v: View) {
        sortNodes(
            if (sortOrder != SortOrder.TITLE_ASC) SortOrder.TITLE_ASC else SortOrder.TITLE_DESC
        )
    }

    private fun onAprSortClicked(v: View) {
        sortNodes(if (sortOrder != SortOrder.APR_ASC) SortOrder.APR_ASC else SortOrder.APR_DESC)
    }

    private fun sortNodes(order: SortOrder) {
        sortOrder = order

        // DEFAULT keeps the current order of displayedNodes without sorting.
        var sortedList = when (order) {
            SortOrder.TITLE_ASC -> displayedNodes.sortedWith { node1, node2 -> compareValues(node1.name, node2.name) }
            SortOrder.TITLE_DESC -> displayedNodes.sortedWith { node1, node2 -> compareValues(node2.name, node1.name) }
            SortOrder.APR_ASC -> displayedNodes.sortedWith { node1, node2 -> compareValues(node1.annualizedRate, node2.annualizedRate) }
            SortOrder.APR_DESC -> displayedNodes.sortedWith { node1, node2 -> compareValues(node2.annualizedRate, node1.annualizedRate) }
            else -> displayedNodes
        }

        displayedNodes = sortedList.toMutableList()
        // Each sort installs a fresh adapter over the newly sorted list.
        adapter = VoteAdapter(displayedNodes, this)
        findViewById<RecyclerView>(ViewIds.rvSuperNodes).adapter = adapter
    }

    override fun onNodeDetail(node: TronSuperNode) {
        WebViewActivity.start(this, node.url)
    }

    override fun onVote(node: TronSuperNode) {
        voteForNode(node)
    }

    /**
     * Pro users get a different layout. The same view ids are looked up in either case.
     */
    override fun getLayoutId(): Int
        = if (isProUser()) R.layout.activity_supernode_pro else R.layout.activity_supernode

    override fun initViews() {
        findViewById<TextView>(ViewIds.tvStakeLabel).text = getString(R.string.txt_your_stake)
        findViewById<TokenHeaderView>(ViewIds.tokenHeader).setTokenData(token)
        findViewById<EditText>(ViewIds.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty filter matches every node and refills the full list. The result always
                // comes back in superNodes order, whatever sort was chosen before.
                val filter = s.toString()
                displayedNodes.clear()
                // Before the fetch completes, typing only clears displayedNodes.
                superNodes?.also { list ->
                    val filtered = list.filter { annual -> annual.url.contains(filter, true)  }
                    displayedNodes.addAll(filtered)
                    findViewById<RecyclerView>(ViewIds.rvSuperNodes).adapter?.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        loadSuperNodes()
        loadAd(findViewById<AdView>(ViewIds.adView))

        TronWallet.fetchAccount()
        // The observer is bound to this activity's lifecycle and runs onAccountChanged for each
        // account value it delivers, including the result of the fetch above.
        TronWallet.account.observe(this) { acc -> onAccountChanged(acc) }

        setupListHeader()
        showZeroBalanceWarning()
        // Gives an initial stake value from the cached account, before any vote data arrives.
        findViewById<TextView>(ViewIds.tvStakeBalance).text = tokenBalance.toString()
    }

    fun voteForNode(node: TronSuperNode) {
        showLoading()
        subscribeIoMainResult(
                safeLaunch {
                    // The vote count is the whole truncated frozen balance. BigInteger.toInt keeps
                    // only the low 32 bits.
                    val vote = Vote(node.address, tokenBalance.toInt())
                    tronService.callVoteAddress(TronWallet.privateKey, vote)
                }
            ) { result ->
                dismissLoading()
                // The loading indicator is dismissed first, whatever the outcome.
                result.exceptionOrNull()?.also { ex ->
                    showError(ex, supportFragmentManager)
                }
                if (result.isSuccess) {
                    result.getOrThrow()
                    // Refetching makes the observer refresh the vote labels and the highlighted
                    // node.
                    TronWallet.fetchAccount()
                    showMessageDialog(
                        getString(R.string.txt_success), supportFragmentManager, DialogType.SUCCESS
                    )
                }
            }
    }
}
