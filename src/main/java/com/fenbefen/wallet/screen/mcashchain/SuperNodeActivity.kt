/*
 * Shows the super nodes fetched from the chain service, lets the user filter them by URL, vote for
 * one, or open a node's URL in a web view. initViews wires the search box, starts the node load,
 * loads an ad, observes the wallet account and checks the account's stake. nodes keeps the full
 * fetched list, while filteredNodes is what the adapter displays. The account's vote address is
 * kept in address and matched against nodes in showSelectedNode. That method runs both after nodes
 * load and after each account update, because either may arrive first. A successful vote refetches
 * the account, which flows back through the observer.
 */
package com.fenbefen.wallet.screen.mcashchain

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.extensions.showError
import app.extensions.showMessageDialog
import app.midas.api.subscribeIoMainResult
import app.setup.ViewIds
import app.wallet.McashWallet
import crypto.AddressEncoding
import app.reward.SuperNodeAdapter
import chain.tron.mcash.MCashChainService
import app.config.AppFlags
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.TokenHeaderView
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.McashSuperNode
import midas.chain.tron.model.Vote

class SuperNodeActivity : BackButtonActivity(), SuperNodeAdapter.SuperNodeListener {
    private var nodes: List<McashSuperNode>? = null
    private var adapter: SuperNodeAdapter? = null
    /**
     * The adapter is given this exact list instance, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private val filteredNodes = mutableListOf<McashSuperNode>()

    /**
     * Vote address taken from the account; while it is empty, showSelectedNode does nothing.
     */
    private var address = ""

    companion object {
        fun start(context: Context, token: Token) {
            val starter = Intent(context, SuperNodeActivity::class.java).apply {
                putExtra(Token::class.java.name, token)
            }
            context.startActivity(starter)
        }
    }

    val chainService: MCashChainService by lazy {
        McashWallet.keyService as MCashChainService
    }

    // Warns when the account has no stake to vote with
    private fun checkMinimumVote() {
        val acc = McashWallet.account.value
        if (acc != null) {
            // Falls back from stake to witness stake to 0, and only a result of exactly 0 shows
            // the warning.
            val vote = acc.getStake()?.stakeAmount ?: (acc.getWitnessStake()?.stakeAmount ?: 0L)
            if (vote == 0L) {
                AlertDialogFragment.Builder(supportFragmentManager)
                    .setType(DialogType.WARNING)
                    .setTitle(getString(R.string.txt_vote_amount_min))
                    .build()
            }
        }
    }

    /**
     * Throws when the activity was started without a Token extra; the message carries the extras,
     * or the data string if there are none.
     */
    private val token by lazy {
        intent.getParcelableExtra<Token>(Token::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_supernode_pro
        else R.layout.activity_supernode
    }

    override fun initViews() {
        findViewById<TokenHeaderView>(ViewIds.tokenHeader).setTokenData(token)
        findViewById<EditText>(ViewIds.edtSearch).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                // Matching is case-insensitive, and empty text matches every node, so clearing the
                // box restores the full list. Before nodes load, this only clears the list.
                filteredNodes.clear()
                nodes?.let { list ->
                    list.filterTo(filteredNodes) { node ->
                        node.url.contains(text, true)
                    }
                    findViewById<RecyclerView>(ViewIds.rvSuperNodes).adapter?.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        loadVotes()
        loadAd(findViewById<com.google.android.gms.ads.AdView>(ViewIds.adView))
        McashWallet.account.observe(this) {
            it?.let {
                showVote(it)
            }
        }
        // Reads the account value as it is now, so no warning appears if the account has not
        // loaded yet.
        checkMinimumVote()
    }

    @SuppressLint("SetTextI18n")
    private fun loadVotes() {
        subscribeIoMainResult(safeLaunch {
            chainService.getWitnesses()
        }) {
            it.onSuccess { list ->
                nodes = list
                filteredNodes.addAll(list)
                adapter = SuperNodeAdapter(filteredNodes, this)
                findViewById<RecyclerView>(ViewIds.rvSuperNodes).adapter = adapter
                // Total of all node votes: nodes with 100 and 250 votes show 350.
                val maxVotes = list.map { node -> node.votes }.sum()
                findViewById<TextView>(ViewIds.tvMaxVotes).text = maxVotes.toString()
                // The account observer may already have set address before nodes arrived, when no
                // node could be matched yet.
                showSelectedNode()
            }
            it.onFailure { error ->
                error.showError(supportFragmentManager)
            }
        }
    }

    private fun showSelectedNode() {
        if (address.isNotEmpty()) {
            // The vote address is converted to hex and compared case-insensitively against node
            // addresses; if several nodes match, the last one wins.
            val hexAddress = chainService.getNodeClient().formatAddress(
                address, AddressEncoding.hex()
            )
            val selectedNode = nodes?.lastOrNull {
                it.address.equals(hexAddress, true)
            }
            // With no match, the label is blanked and the adapter keeps its previous selection.
            findViewById<TextView>(ViewIds.tvSelectedNode).text = selectedNode?.name
            selectedNode?.let { node -> adapter?.selectedAddress = node.address }
            adapter?.notifyDataSetChanged()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showVote(acc: AccountDetail) {
        // An account without a vote leaves the shown vote count and address unchanged.
        acc.getVote()?.let {
            findViewById<TextView>(ViewIds.tvVotes).text =
                "${acc.getVote()?.voteCount ?: 0} ${getText(R.string.txt_votes).toString().toLowerCase()}"
            address = acc.getVote()?.voteAddress ?: ""
            showSelectedNode()
        }
    }

    override fun onVote(node: McashSuperNode) {
        voteFor(node)
    }

    fun voteFor(vote: McashSuperNode) {
        showLoading()
        subscribeIoMainResult(safeLaunch {
            chainService.callVoteAddress(
                McashWallet.privateKey,
                Vote(vote.address)
            )
        }) {
            dismissLoading()
            it.onFailure { error ->
                error.showError(supportFragmentManager)
            }
            it.onSuccess {
                // The refetched account reaches the observer in initViews, which updates the vote
                // count and selected node.
                McashWallet.fetchAccount()
                getString(R.string.txt_success).showMessageDialog(supportFragmentManager, DialogType.SUCCESS)
            }
        }
    }

    override fun onNodeClick(node: McashSuperNode) {
        WebViewActivity.start(this, node.url)
    }

}
