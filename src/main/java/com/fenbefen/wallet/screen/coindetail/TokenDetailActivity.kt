/*
 * Shows the detail screen for one token passed in the launching Intent: header, description, a
 * transaction list or NFT inventory tabs, and either send/receive actions or create/recover wallet
 * buttons, depending on whether an address exists. initViews sets visibility and builds the
 * overflow menu from the token's code and the custom RPC config. For MCASH and TRX it also starts
 * a ten-second account refresh whose results CoinDetailViewModel publishes to the observers bound
 * here. switchScreen swaps staking fragments into flScreen and records the choice in screenIndex,
 * which back navigation reads to return to the default view. The busy flag, set during a NEO gas
 * claim, blocks clicks and back presses until the claim callback clears it.
 */
package com.fenbefen.wallet.screen.coindetail

import app.order.lending.TabPagerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.fio.FioAddressActivity
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.coininfo.coingecko.CoinInfoActivity
import com.fenbefen.wallet.screen.mcashchain.SuperNodeActivity
import com.fenbefen.wallet.screen.mcashchain.VotingTronActivity
import com.fenbefen.wallet.screen.receive.ReceiveActivity
import com.fenbefen.wallet.screen.seedword.RecoverWalletActivity
import com.fenbefen.wallet.screen.seedword.SeedWordActivity
import com.fenbefen.wallet.screen.send.SendTokenActivity
import app.config.AppFlags
import app.config.CoinType
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.approve.PinDialog
import app.extensions.formatAmount
import app.extensions.logError
import app.extensions.showError
import app.extensions.showMessageDialog
import elsalia.BuyEntryCreditDialog
import elsalia.ElsaLiaDialog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_coin_detail.*
import midas.chain.eth.BaseEthChannel
import midas.chain.neo.NeoChannel
import midas.service.coingecko.Coin
import org.json.JSONArray
import org.json.JSONObject
import milavia.conversation.MilaviaConversationDialog
import app.midas.api.subscribeWithResult as subscribeResult
import rx.SchedulerUtils
import wallet.model.SeedInfo
import app.reward.FrozenFragment
import app.reward.MenuDropDown as McashActionPopup
import app.reward.RewardFragment
import app.reward.StakingCoinsFragment
import app.reward.ChainMenuPopup as TronActionPopup
import app.eos.delegate.CoinDetailViewModel
import app.eos.delegate.TokenInventoryFragment
import app.wallet.tokens.TransactionListFragment
import app.settings.AppPreferences
import app.settings.AppUtils
import app.settings.CipherHelper
import app.settings.ConfigKey
import app.settings.TooltipFactory
import app.wallet.FctWallet
import app.wallet.NeoWallet
import app.wallet.NetworkWallet
import app.wallet.walletForToken

class TokenDetailActivity : BaseActivity(),
    View.OnClickListener {

    companion object {
        /**
         * Stores the token under its class name as the extra key, which the lazy token property
         * reads back. For FCT or PEG chain tokens it also asks FctWallet to refresh the
         * entry-credit balance after the activity start has been requested.
         */
        fun start(context: Context, token: Token) {
            val intent = Intent(context, TokenDetailActivity::class.java)
                .putExtra(Token::class.java.name, token)
            context.startActivity(intent)
            if (token.chain == CoinType.FCT.name || token.chain == CoinType.PEG.name) {
                FctWallet.refreshEcBalance()
            }
        }
    }

    /**
     * toString returns name so the drop-down shows it as the label; name is a var so
     * refreshClaimAmount can rewrite the NEO claim label in place.
     */
    data class MenuItem(var name: String, val action: () -> Unit) {
        override fun toString(): String {
            return name
        }
    }

    /**
     * True while a gas claim runs; onClick and onBackPressed return early while it is set.
     */
    private var busy = false
    /**
     * Index last passed to switchScreen for a fragment screen; -1 means no staking screen is shown
     * and the transaction view is visible.
     */
    private var screenIndex = -1
    /**
     * Fragment currently placed in flScreen by switchScreen, or null when none is shown.
     */
    private var currentFragment: Fragment? = null

    /**
     * Subscription of the account refresh interval; disposed before a restart and in onDestroy.
     */
    private var pollingDisposable: Disposable? = null

    /**
     * Both layouts must contain every synthetic view referenced in this class, since the code does
     * not check which one was inflated.
     */
    override fun getLayoutId(): Int =
        if (AppFlags.isProUser())
            R.layout.activity_coin_detail_pro
        else
            R.layout.activity_coin_detail

    /**
     * Throws with the extras or data string as the message when the extra is missing. Also sets
     * viewModel.token as a side effect, so the view model only knows the token once this property
     * has been read; initViews reads it first.
     */
    private val token: Token by lazy {
        val parcelable = intent.getParcelableExtra<Parcelable>(Token::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
        (parcelable as Token).also { viewModel.token = it }
    }
    /**
     * CoinType.valueOf throws IllegalArgumentException if the chain string is not the name of an
     * enum constant.
     */
    private val chainType: CoinType by lazy { CoinType.valueOf(token.chain) }

    /**
     * Assigned only at the end of populateMenu, so it stays unset when the delist warning is shown
     * instead of the menu.
     */
    lateinit var popupMenu: DropDown<MenuItem>

    private val viewModel: CoinDetailViewModel by viewModels()

    override fun initViews() {
        tokenHeaderView.setTokenData(token)
        // A non-empty watch address takes precedence; otherwise the address of the wallet for the
        // token's chain is used.
        val watchAddress = token.watchAddress.takeIf { it.isNotEmpty() }
            ?: NetworkWallet.walletFor(token.chain).address

        // An empty address means no wallet: the action bar and title are hidden, the register
        // panel with create/recover is shown and no transaction list fragment is added.
        val hasAddress = watchAddress.isNotEmpty()
        llAction.visibility = if (hasAddress) VISIBLE else GONE
        rlRegister.visibility = if (hasAddress) GONE else VISIBLE
        tvTitle.visibility = if (hasAddress) VISIBLE else GONE
        if (hasAddress) {
            val transactionListFragment = TransactionListFragment.newInstance(token)
            supportFragmentManager.beginTransaction()
                .add(R.id.frTransaction, transactionListFragment)
                .commit()
        }

        // NFT tokens get the inventory and tabbed lists instead of the plain transaction
        // container.
        rlInventory.visibility = if (token.isNft) VISIBLE else GONE
        rl_Transaction.visibility = if (token.isNft) GONE else VISIBLE

        if (token.isNft) {
            setupNftTabs()
            // Overrides the visibility set above, so NFT tokens have no action bar or scan button
            // even when an address exists.
            llAction.visibility = GONE
            btnQRScan.visibility = GONE
        }

        tvDescription.text = token.description
        btnTransfer.setOnClickListener(this)
        btnReceive.setOnClickListener(this)
        btnCreateWallet.setOnClickListener(this)
        btnRecovery.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        btnQRScan.setOnClickListener(this)
        // Runs after the address check, so it can hide transfer and receive again even when the
        // action bar is visible.
        hideUnavailableActions()

        // Chain names listed in the coin_delist config get the warning and no overflow menu.
        if (ConfigKey.coin_delist.stringList.contains(chainType.name)) {
            showDelistWarning()
        } else {
            populateMenu()
        }
    }

    private fun setupNftTabs() {
        // Two tabs, inventory then transactions; an offscreen page limit of 2 keeps both fragments
        // alive while switching.
        val adapter = TabPagerAdapter(supportFragmentManager)
        adapter.add(
            getString(R.string.txt_inventory),
            TokenInventoryFragment.create(token),
        )
        adapter.add(
            getString(R.string.txt_transaction),
            TransactionListFragment.newInstance(token),
        )
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 2
        tbContent.setupWithViewPager(viewPager)
    }

    private fun hideUnavailableActions() {
        // A token whose code differs from its chain and that has no contract address loses
        // transfer and receive, e.g. chain "ETH", code "ABC", contractAddress "" hides both
        // buttons.
        if (token.chain != token.code && token.contractAddress.isEmpty()) {
            btnTransfer.visibility = GONE
            btnReceive.visibility = GONE
        }
    }

    private fun populateMenu() {
        // Items are added in a fixed order: the RPC item if configured, then chain-specific items
        // only for an owned wallet, then the watch-wallet item, which is always last;
        // refreshClaimAmount depends on that order.
        val menuItems = mutableListOf<MenuItem>()
        val wallet = NetworkWallet.findWalletFor(chainType.name)
        val hasAddress = wallet?.wallet != null

        val rpcConfig = ConfigKey.custom_rpc.rawString
        // The JSONObject constructor throws JSONException if the raw config is not a JSON object;
        // optJSONArray returns null when the chain key is absent or not an array, and then no RPC
        // item is added.
        val nodeArray = JSONObject(rpcConfig).optJSONArray(token.chain)
        nodeArray?.let {
            menuItems.add(
                MenuItem(getString(R.string.config_rpc_network)) {
                    showRpcChooser(nodeArray)
                }
            )
        }

        if (!token.isWatchAddress && hasAddress) {
            val tokenCode = token.code
            // MCASH and TRX add no menu items here; they start account polling, which wires the
            // separate imvAction menu instead.
            if (tokenCode == CoinType.MCASH.name || tokenCode == CoinType.TRX.name) {
                startAccountPolling()
            } else if (tokenCode == CoinType.EOS.name) {
                menuItems.add(
                    MenuItem(getString(R.string.txt_resource))
                    {
                        EosDelegateActivity.start(this, token)
                    }
                )
            } else if (tokenCode == CoinType.FIO.name) {
                menuItems.add(MenuItem(getString(R.string.fio_addresses)) { FioAddressActivity.start(this) })
            } else if (tokenCode == CoinType.FCT.name) {
                menuItems.add(
                    MenuItem(getString(R.string.txt_burn_fct))
                    {
                        ElsaLiaDialog(token).show(supportFragmentManager, null)
                    }
                )
                menuItems.add(
                    MenuItem(getString(R.string.txt_convert_fct_to_ec))
                    {
                        BuyEntryCreditDialog(token).show(supportFragmentManager, null)
                    }
                )
            } else {
                // Matches NEO itself or the GAS asset whose code is "NEO@" plus the GAS asset
                // hash. The label starts with "0" until refreshClaimAmount replaces it with the
                // fetched amount.
                if (tokenCode == "NEO" || tokenCode == "NEO@${NeoChannel.AssetType.GAS.assetHash}") {
                    menuItems.add(
                        MenuItem(
                            getString(
                                R.string.txt_claim_suggest, "0",
                            )
                        ) {
                            claimGas()
                        }
                    )
                    refreshClaimAmount()
                }
            }
            // Checked independently of the code branch, so any PEG chain token with an owned
            // wallet gets the conversion item.
            if (token.chain == CoinType.PEG.name) {
                menuItems.add(
                    MenuItem(getString(R.string.txt_milavia_convert))
                    {
                        MilaviaConversationDialog.show(supportFragmentManager)
                    }
                )
            }
        }

        menuItems.add(
            MenuItem(getString(R.string.add_watch_wallet))
            {
                RecoverWalletActivity.start(this, chainType, true)
            }
        )

        // The selection callback indexes menuItems by position, so the drop-down must list items
        // in the same order as this list.
        popupMenu = DropDown.DropDownBuilder(this, menuItems)
            .anchor(rlMenu)
            .itemSelected { _, _, position, _ ->
                menuItems[position].action.invoke()
            }
            .build()
        rlMenu.setOnClickListener {
            popupMenu.show()
        }
    }

    override fun onBackPressed() {
        if (busy) return
        // With a staking screen open, back closes that screen instead of the activity.
        if (screenIndex != -1) {
            switchScreen(-1)
        } else
            finish()
    }

    override fun onClick(view: View) {
        if (busy) return
        when (view) {
            ivBack -> onBackPressed()

            btnTransfer -> SendTokenActivity.start(this, token)

            btnReceive -> ReceiveActivity.start(this, token)

            btnRecovery -> {
                RecoverWalletActivity.start(this, chainType)
            }

            btnCreateWallet -> {
                // Without a stored seed, new seed creation starts; otherwise the user is offered
                // to derive this chain's wallet from the existing seed after PIN entry.
                if (SeedInfo.findFirst() == null) {
                    SeedWordActivity.start(this, chainType)
                } else {
                    showSeedWordPrompt()
                }
            }

            btnQRScan -> {
                // Builds a Coin from an empty first argument plus the token name and symbol, just
                // enough to open the coin info screen.
                val mockCoin = Coin(
                    "",
                    token.name,
                    token.symbol,
                )
                CoinInfoActivity.start(this, mockCoin)
            }
        }
    }

    private fun showSeedWordPrompt() {
        AlertDialogFragment.Builder(supportFragmentManager)
            .setTitle(getString(R.string.txt_enable_wallet))
            .setMessage(getString(R.string.txt_enable_using_exist_seedword))
            .addButton(getString(R.string.btn_ok)) {
                PinDialog.show(this) {
                    // Imports only when the PIN dialog reports success; a false result does
                    // nothing.
                    if (it)
                        importWalletFromSeed()
                }
            }
            .addButton(getString(R.string.btn_cancel))
            .build()
    }

    private fun showDelistWarning() {
        // Hides every wallet action including the warning text; the dialog built below has no
        // buttons added here.
        val buttons = arrayOf<TextView>(btnTransfer, btnReceive, btnRecovery, btnCreateWallet, txCloseWarn)
        for (button in buttons) {
            button.visibility = View.GONE
        }
        AlertDialogFragment.Builder(supportFragmentManager)
            .setType(DialogType.WARNING)
            .setTitle(getString(R.string.delist_title, token.symbol))
            .setMessage(getString(R.string.delist_content, token.name, token.symbol))
            .build()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so the button and warning labels change after the user
        // returns from creating or importing a seed.
        if (with(AppUtils) { SeedInfo.findFirst().isBlankText() }) {
            btnCreateWallet.text = getString(R.string.txt_create_wallet)
            txCloseWarn.text = getString(R.string.txt_home_look_like)
        } else {
            btnCreateWallet.text = getString(R.string.txt_enable_wallet)
            txCloseWarn.text = getString(R.string.txt_suggest_enable_wallet)
        }
    }

    override fun onDestroy() {
        // Without this the interval keeps calling refreshAccount after the activity is destroyed.
        pollingDisposable?.dispose()
        super.onDestroy()
    }

    private fun switchScreen(index: Int, useSecondaryBack: Boolean = false) {
        // Indices 4 and 3 open other activities and leave screenIndex unchanged; 0 to 2 pick a
        // fragment; any other value, such as -1, removes the current fragment and restores the
        // default views.
        if (index == 4) {
            RecoverWalletActivity.start(this, chainType, true)
            return
        }
        if (index == 3) {
            SuperNodeActivity.start(this, token)
            return
        }
        (currentFragment as? FrozenFragment)?.dialogShown = useSecondaryBack
        if (index == screenIndex) {
            return
        }
        screenIndex = index
        currentFragment = when (index) {
            0 ->
                (FrozenFragment()).apply { dialogShown = useSecondaryBack }

            1 ->
                StakingCoinsFragment()

            2 ->
                RewardFragment()

            else -> {
                currentFragment?.let {
                    supportFragmentManager.beginTransaction()
                        .remove(it)
                        .commitAllowingStateLoss()
                }
                null
            }
        }
        // A null fragment shows title, transactions and actions and hides flScreen; a new fragment
        // reverses all four.
        val shouldHide = currentFragment == null
        flScreen.visibility = if (shouldHide) GONE else VISIBLE
        tvTitle.visibility = if (shouldHide) VISIBLE else GONE
        frTransaction.visibility = if (shouldHide) VISIBLE else GONE
        llAction.visibility = if (shouldHide) VISIBLE else GONE
        val fragment = currentFragment ?: return
        supportFragmentManager.beginTransaction()
            .replace(R.id.flScreen, fragment)
            .commitAllowingStateLoss()
    }

    // Account

    private fun startAccountPolling() {
        // Polling needs an owned wallet address; watch-only tokens and tokens without an address
        // return before any listener or stub is set up.
        if (token.isWatchAddress || token.walletForToken().address.isEmpty()) return
        imvAction.setOnClickListener {
            // The TRX popup maps its own indices to actions, while the MCASH popup forwards its
            // index straight to switchScreen, so 3 and 4 there open the super node and
            // watch-wallet screens.
            if (token.code == "TRX") {
                TronActionPopup(this, imvAction, viewModel) { index ->
                    when (index) {
                        0 -> switchScreen(0)
                        1 -> showWithdrawDialog()
                        2 -> VotingTronActivity.start(this, viewModel.token)
                        3 -> RecoverWalletActivity.start(this, chainType)
                    }
                }.showMenu()
            } else if (token.code == "MCASH") {
                McashActionPopup(this, imvAction, viewModel) { index ->
                    switchScreen(index)
                }.show()
            }
        }
        // Inflates the resource panel that the observers below write into.
        stubAccountResource?.inflate()
        bindAccountObservers()
        pollingDisposable?.dispose()
        // The interval emits immediately and then every ten seconds; observeOn io moves each
        // refreshAccount call off the main thread.
        pollingDisposable = Observable
            .interval(0, 10, TimeUnit.SECONDS)
            .observeOn(SchedulerUtils.io())
            .subscribe {
                viewModel.refreshAccount()
            }
    }

    @SuppressLint("SetTextI18n")
    private fun bindAccountObservers() {
        viewModel.getError().observe(this) { error ->
            error.showError(supportFragmentManager)
        }
        viewModel.account.observe(this) { account ->
            account?.apply {
                // Bandwidth and energy are shown unscaled, while the stake is scaled by the token
                // decimals, e.g. a stake of 1500000 with 6 decimals becomes 1.500000 before
                // formatting; a missing stake shows as zero.
                val decimals = token.decimals
                tvBandwidthValue.text =
                    getResource()?.getAvailableBandwidth()?.toBigDecimal()?.formatAmount()
                tvEnergyValue.text =
                    getResource()?.getAvailableEnergy()?.toBigDecimal()?.formatAmount()
                tvStakedValue.text =
                    (getWitnessStake()?.stakeAmount ?: 0L).toBigInteger().toBigDecimal(decimals).formatAmount()
            }
        }
        viewModel.completed.observe(this) { _ ->
            getString(R.string.txt_success)
                .showMessageDialog(supportFragmentManager, DialogType.SUCCESS)
        }

        imvBandwidthInfo.setOnClickListener {
            // TRX chain tokens get their own bandwidth explanation; every other chain uses the
            // generic text.
            val text = getString(
                if (viewModel.token.chain == "TRX")
                    R.string.trx_bandwidth_info
                else
                    R.string.bandwidth_info
            )
            showTooltip(imvBandwidthInfo, text)
        }
        imvEnergyInfo.setOnClickListener {
            val text = getString(
                if (viewModel.token.chain == "TRX")
                    R.string.trx_energy_info
                else
                    R.string.energy_info
            )
            showTooltip(imvEnergyInfo, text)
        }
        rlDefaultTab.setOnClickListener {
            switchScreen(0)
        }
        // Opens the same frozen screen as the default tab but with the secondary back flag set.
        rlSecondTab.setOnClickListener {
            switchScreen(0, true)
        }
        rlWithdraw.setOnClickListener {
            // MCASH withdraws through the reward screen; other chains use the confirmation dialog.
            val chainName = viewModel.token.chain
            if (chainName == "MCASH") {
                switchScreen(2)
            } else {
                showWithdrawDialog()
            }
        }
    }

    private fun showWithdrawDialog() {
        // Nothing is shown until the account has loaded or when the stake is zero or missing,
        // because takeIf yields null and the apply block is skipped; confirming calls unfreeze for
        // bandwidth.
        val account = viewModel.account.value ?: return
        val unfreezeBalance = (account.getWitnessStake()?.stakeAmount ?: 0L).toBigInteger()
            .takeIf { it > BigInteger.ZERO }
        val unfreezeBalanceText = unfreezeBalance
            ?.let {
                it.toBigDecimal(viewModel.token.decimals).formatAmount(symbol = viewModel.token.code)
            }
        unfreezeBalanceText?.apply {
            AlertDialogFragment.Builder(supportFragmentManager)
                .setMessage(
                    getString(R.string.withdraw) + " " + unfreezeBalanceText
                )
                .addButton(getString(R.string.btn_ok)) {
                    viewModel.unfreeze(bandwidth = true)
                }
                .addButton(getString(R.string.btn_cancel))
                .build()
        }
    }

    // NEO

    private fun refreshClaimAmount() {
        // Runs only for NEO chain tokens with a NeoWallet address; otherwise the label keeps its
        // initial "0".
        if (token.chain != "NEO") return
        val wallet = NeoWallet
        if (wallet.address.isEmpty()) return
        // The second callback argument is ignored, so a failed lookup leaves the label unchanged.
        wallet.getUnclaimedGas { claimAmount, _ ->
            claimAmount?.apply {
                // The claim item is second to last: on the NEO chain only the watch-wallet item follows it.
                popupMenu.items.getOrNull(popupMenu.items.size - 2)?.name = getString(R.string.txt_claim_suggest, this)
                // Refits the popup width because the new label can be longer than the old one.
                popupMenu.autoFitWidth()
            }
        }
    }

    private fun claimGas() {
        // Busy blocks navigation while the claim runs; progress messages update the loading
        // dialog. On completion the flag is cleared, then an error is shown or, on success, the
        // claimable amount is refreshed.
        busy = true
        val dialog = LoadingDialog.obtain(this)
            .also { it.show() }
        NeoWallet.claimGas({
            dialog.setMessage(it)
        }) { t, e ->
            busy = false
            dialog.dismiss()
            e?.also {
                it.showError(supportFragmentManager)
            }
            t?.apply {
                getString(R.string.txt_success).showMessageDialog(supportFragmentManager, DialogType.SUCCESS)
                refreshClaimAmount()
            }
        }
    }

    // Seed

    @SuppressLint("CheckResult")
    private fun importWalletFromSeed() {
        val seedInfo = SeedInfo.findFirst()
        // The double !! throws if no seed is stored; this is only reached through
        // showSeedWordPrompt, which btnCreateWallet opens only when findFirst returned a seed.
        val seedWord = CipherHelper.decrypt(seedInfo!!.seedWord!!)
        LoadingDialog.show(this)
        // The decrypted mnemonic is lowercased before it is imported for this chain.
        chainType.getNetworkParams()
            .importMnemonic(seedWord.toLowerCase())
            .subscribeResult { result ->
                LoadingDialog.dismiss(this)
                // On failure the error is toasted and the user is sent home, but this screen stays
                // open. On success the wallet is saved before navigating and finishing.
                result.onFailure {
                    it.logError()
                    HomeActivity.start(this)
                }
                result.onSuccess { walletInfo ->
                    walletInfo.persist()
                    HomeActivity.start(this)
                    finish()
                }
            }
    }

    /**
     * Show a popup window to let user choose a rpc node.
     */
    private fun showRpcChooser(nodeArray: JSONArray) {
        val channel = NetworkWallet.walletFor(token.chain).channel
        // Switching nodes is supported only for BaseEthChannel channels; other channels return
        // without showing anything.
        if (channel !is BaseEthChannel) return

        val nodes = mutableListOf<CharSequence>()
        var selectedNode = -1

        for (index in 0 until nodeArray.length()) {
            val url = nodeArray.getString(index)
            nodes.add(url.replace("https://", ""))
            if (nodeArray.getString(index) == channel.networkParam.rpcUrl) {
                selectedNode = index
            }
        }

        val alert = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.config_rpc_network))
            .setSingleChoiceItems(
                nodes.toTypedArray(),
                selectedNode
            ) { _, which -> selectedNode = which }
            .setPositiveButton(getString(R.string.btn_ok)
            ) { _, _ ->
                if (selectedNode < 0) return@setPositiveButton
                val url = nodeArray.getString(selectedNode)
                // Applied to the channel at once, then saved under the chain key in the
                // CUSTOM_RPC_URL preference JSON, which is separate from the custom_rpc config
                // read in populateMenu.
                channel.setRpcUrl(url)

                // persist the choice
                val config = AppPreferences.getJson("CUSTOM_RPC_URL")
                config.put(token.chain, nodeArray.getString(selectedNode))
                AppPreferences.putJson("CUSTOM_RPC_URL", config)
            }
            .setNegativeButton(getString(R.string.btn_cancel), null)
        alert.show()
    }

    // region

    private fun showTooltip(view: View, message: String) {
        // Builds a tooltip anchored to the tapped info icon and shows it right away.
        TooltipFactory
            .createTooltipBuilder(view.context)
            .anchorView(view)
            .text(message)
            .build()
            .show()
    }

    // endregion
}
