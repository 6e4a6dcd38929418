/*
 * Screen that lists the profile's wallets next to the public addresses registered on one FIO
 * address, and lets the user link or unlink them. initViews wires the views and calls
 * refreshAddresses. That method fetches the address details, rebuilds wallets from the profile
 * through buildWallets, merges in the server's addresses, sorts the list and shows one WalletCell
 * per entry. Toggling a cell only marks entries as selected. Apply sends them through
 * submitAddressChanges, whose result goes to AddressSaveCallback, and that callback refreshes
 * again. wallets is assigned only when a detail fetch succeeds, so toggles and getWallets depend
 * on that first load.
 */
package com.fenbefen.wallet.screen.fio

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.config.CoinType
import app.config.DateFormats
import app.extensions.DailyGlideProvider
import app.extensions.capitalize
import app.fio.FioApi
import app.midas.api.subscribeIoMainResult
import profile.ProfileManager
import app.settings.DateUtils
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.shareView.chains.fio.EndPoint
import midas.shareView.chains.fio.TokenPublicAddress
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.bumptech.glide.request.RequestOptions
import wallet.model.FioWallet

class FioWalletActivity : BaseActivity() {

    override fun getLayoutId(): Int = if (AppFlags.isProUser()) R.layout.activity_fio_chains_pro else R.layout.activity_fio_chains

    /**
     * A chain code counts as a child token, and is left out of both lists, when it is one of these
     * names and its CoinType has a parentCoin.
     */
    private val chainNames = NetworkWallet.getAllNetworks().map { it.name }
    /**
     * Read once from the ADDRESS extra, or empty when that extra is absent.
     */
    private val fioAddressLazy by lazy { readFioAddress() }
    private lateinit var wallets: MutableList<FioWallet>
    /**
     * Addresses last reported by the server. submitAddressChanges uses them to fill in the address
     * each removal targets.
     */
    private var publicAddresses: List<TokenPublicAddress>? = null
    private var expiresTime = ""

    private fun readFioAddress() = intent.getStringExtra(ADDRESS) ?: ""

    object RenewSuccessEvent

    /**
     * Because the subscription is sticky, a RenewSuccessEvent already posted as sticky is
     * delivered as soon as this subscriber is registered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRenewFioSuccess(event: RenewSuccessEvent) {
        refreshAddresses()
    }

    internal fun getFioAddress() = fioAddressLazy

    internal fun getWallets() = wallets

    public override fun initViews() {
        findViewById<TextView>(ViewIds.fioAddressLabel).text = "${getString(R.string.fio_address)}:"
        findViewById<TextView>(ViewIds.expiresTimeLabel).text = "${getString(R.string.expires_time)}:"
        findViewById<TextView>(ViewIds.freeBundleTxLabel).text = "${getString(R.string.free_bundle_tx)}:"
        findViewById<TextView>(ViewIds.fioAddressText).text = getFioAddress()

        // Must be read before showExpiresTime, which parses this field.
        expiresTime = intent.getStringExtra(TIME) ?: ""
        showExpiresTime()

        findViewById<EmptyRecyclerView>(ViewIds.walletList).setOnCellClickListener { onWalletToggled(it as FioWallet) }
        // Apply stays off until onWalletToggled finds at least one selected entry.
        findViewById<Button>(ViewIds.applyButton).isEnabled = false
        findViewById<Button>(ViewIds.applyButton).setOnClickListener { onApplyClicked(it) }

        findViewById<Button>(ViewIds.applyButton).text = getString(R.string.txt_apply).capitalize()
        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { onBackClicked(it) }
        findViewById<TextView>(ViewIds.renewButton).setOnClickListener { onRenewClicked(it) }
        refreshAddresses()
        registerEventBus()
    }

    /**
     * Every call rebuilds wallets from scratch, so any pending selections are discarded.
     */
    internal fun refreshAddresses() {
        FioApi.getDetailAddress(getFioAddress()).subscribeIoMainResult { result ->
            result.onSuccess { bundle ->
                findViewById<TextView>(ViewIds.bundleIndexText).text = bundle.index.toString()
                buildWallets()
                publicAddresses = bundle.publicAddresses
                bundle.publicAddresses.forEach { publicAddress ->
                    if (publicAddress.chainCode !in chainNames || CoinType.valueOf(publicAddress.chainCode).parentCoin == null) {
                        val address = publicAddress.publicAddress
                        val tokenCode = publicAddress.tokenCode
                        val chainCode = publicAddress.chainCode
                        // Matching is by symbol only, and the last matching entry wins.
                        val wallet = wallets.lastOrNull { it.token.symbol == tokenCode }
                        if (wallet == null) {
                            val token = Token.findBySymbolAndChain(tokenCode, chainCode)
                                ?: Token(tokenCode, tokenCode, tokenCode, chain = chainCode)
                            wallets.add(FioWallet(token, address).apply { enabled = true })
                        } else {
                            // A case-insensitive address match marks the profile wallet as linked.
                            // Example: a profile ETH wallet 0xA and a server ETH 0xB leave 0xA
                            // disabled, and an enabled copy with 0xB is inserted right after it.
                            wallet.enabled = wallet.address.equals(address, true)
                            // Server entries of "0" are removal markers, so no copy is made for
                            // them.
                            if (!wallet.enabled && address != "0") {
                                val index = wallets.indexOf(wallet)
                                wallets.add(index + 1, wallet.copy(address = address).apply { enabled = true })
                            }
                        }
                    }
                }
                if (wallets.size > 1) {
                    // Kotlin's sortWith is stable, so the priority order from buildWallets holds
                    // within the enabled group and within the disabled group.
                    wallets.sortWith(WalletOrderComparator())
                }
                val list = findViewById<EmptyRecyclerView>(ViewIds.walletList)
                list.setCells(wallets.map { WalletCell(it) })
            }
        }
    }

    private class WalletOrderComparator : Comparator<FioWallet> {
        override fun compare(o1: FioWallet, o2: FioWallet): Int {
            // Comparing o2 with o1 sorts true first. Example: o1 enabled and o2 not gives
            // false.compareTo(true) = -1, so o1 comes first. FIO counts as enabled either way.
            val isO2Enabled = o2.token.symbol == CoinType.FIO.name || o2.enabled
            val isO1Enabled = o1.token.symbol == CoinType.FIO.name || o1.enabled
            return isO2Enabled.compareTo(isO1Enabled)
        }
    }

    private class NetworkPriorityComparator : Comparator<WalletInfo> {
        override fun compare(a: WalletInfo, b: WalletInfo) =
            compareValues(Token.findByCode(a.network!!)?.priority, Token.findByCode(b.network!!)?.priority)
    }

    private fun buildWallets() {
        // Drops profile wallets on child-token networks and keeps the rest in token-priority
        // order, with FioWallet's default enabled state.
        wallets = WalletInfo.findAllForProfile().filter { walletInfo ->
            !(walletInfo.network in chainNames && CoinType.valueOf(walletInfo.network!!).parentCoin != null)
        }.sortedWith(NetworkPriorityComparator()).map { walletInfo ->
            val network = walletInfo.network!!
            FioWallet(Token.findByCode(network)!!, walletInfo.address!!)
        }.toMutableList()
    }

    inner class WalletCell(val fioWallet: FioWallet) : CellAdapter<FioWallet>(fioWallet) {

        override fun getItemLayoutResId() = if (AppFlags.isProUser()) R.layout.item_add_remove_fio_coins_pro else R.layout.item_add_remove_fio_coins

        override fun bindItem(holder: CellViewHolder, position: Int, context: Context, selected: Any?) {
            val token = fioWallet.token
            DailyGlideProvider.createDailyGlideRequest(holder.containerView.context)
                .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_coindefault).error(R.drawable.ic_coindefault))
                .load(token.logo)
                .into(holder.containerView.findViewById<ImageView>(ViewIds.coinIcon))
            val name = token.symbol
            holder.containerView.findViewById<TextView>(ViewIds.coinNameText).text =
                "$name - ${ProfileManager.currentProfile().value!!.name}"
            holder.containerView.findViewById<TextView>(ViewIds.addressText).text =
                fioWallet.address
            val wallet = NetworkWallet.findWalletFor(token.chain)
            if (!wallet?.address.equals(fioWallet.address, true)) {
                holder.containerView.findViewById<TextView>(ViewIds.coinNameText).text = token.symbol
            }
            // Shows the state after Apply. Example: enabled and selected renders unchecked.
            holder.containerView.findViewById<SwitchCompat>(ViewIds.enableSwitch).isChecked = fioWallet.enabled.xor(fioWallet.selected)
            // Switches on the FIO chain cannot be changed.
            holder.containerView.findViewById<SwitchCompat>(ViewIds.enableSwitch).isEnabled = token.chain != CoinType.FIO.name
        }
    }

    private fun onWalletToggled(walletItem: FioWallet) {
        // An enabled FIO-chain entry cannot be selected, but a selected one can still be cleared.
        if (walletItem.enabled && !walletItem.selected && walletItem.token.chain == CoinType.FIO.name) return
        walletItem.selected = !walletItem.selected
        // Also flips the first other entry for the same token with a different address, so
        // choosing a new address selects the currently linked one as well.
        wallets.firstOrNull { item -> walletItem.token == item.token && walletItem.address != item.address }?.apply {
            selected = !selected
        }
        // Rebinds every cell so that the paired entry's switch is redrawn too.
        findViewById<EmptyRecyclerView>(ViewIds.walletList).adapter?.notifyDataSetChanged()
        findViewById<Button>(ViewIds.applyButton).isEnabled = wallets.any { it.selected }
    }

    private fun onApplyClicked(view: View) {
        submitAddressChanges()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onRenewClicked(view: View) {
        FioRenewActivity.start(this, getFioAddress(), expiresTime)
    }

    private fun submitAddressChanges() {
        // A public address of "0" marks an entry that is to be removed
        val addresses = mutableListOf<TokenPublicAddress>().also {
            wallets.filter { it.selected }.forEach { wallet ->
                val chain = wallet.token.chain
                val tokenCode = wallet.token.symbol
                // An entry that is not yet linked is added with its address. A linked one gets the
                // "0" removal marker.
                val publicAddress = if (!wallet.enabled) wallet.address else "0"
                it.add(TokenPublicAddress(chain, tokenCode, publicAddress))
                // The first CoinType whose parent is this chain is sent alongside, using its own
                // name as both chain and token code.
                val chainCode = CoinType.values().firstOrNull { type ->
                    type.parentCoin == chain }?.name
                if (chainCode != null) {
                    it.add(TokenPublicAddress(chainCode, chainCode, publicAddress))
                }
            }
        }
        // When a chain code has several entries, its last "0" entry is dropped. Example: ETH add
        // 0xB plus ETH "0" leaves only the add.
        addresses
            .groupBy { it.chainCode }
            .forEach { (_, values) ->
                if (values.size > 1) {
                    values.lastOrNull { it.publicAddress == "0" }?.let {
                        addresses.remove(it)
                    }
                }
            }
        val addressAdd = addresses.filter { it.publicAddress != "0" }
        val addressRemove = addresses.filter { it.publicAddress == "0" }.map { address ->
            address.apply {
                // Mutates each removal in place so that it carries the last address the server
                // reported for that chain, or an empty string if there is none.
                publicAddress = publicAddresses?.lastOrNull { address.chainCode == it.chainCode }?.publicAddress ?: ""
            }
        }
        // True only when there are both additions and removals.
        val isAddressRemoval: Boolean = addressAdd.isNotEmpty() && addressRemove.isNotEmpty()
        // The add and remove calls run only after the fee dialog supplies maxFee. Their Boolean
        // results are merged into one list for AddressSaveCallback on the main thread.
        FioApi.showFeeDialog(this, getFioAddress(), EndPoint.AddPublicAddress, isAddressRemoval) { maxFee ->
            FioApi.addPublicAddresses(getFioAddress(), addressAdd, maxFee)
                .mergeWith(FioApi.removePublicAddresses(getFioAddress(), addressRemove, maxFee))
                .toList()
                .subscribeIoMainResult(AddressSaveCallback(this))
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so that no renew event reaches a destroyed screen.
        unregisterEventBus()
        super.onDestroy()
    }

    private fun showExpiresTime() {
        // If the stored time fails to parse with this pattern, the text view is left unchanged.
        val date = DateUtils.parseDate(expiresTime, "yyyy-MM-dd'T'HH:mm:ss") ?: return
        findViewById<TextView>(ViewIds.expiresTimeText).text = DateUtils.formatDate(date, DateFormats.instance.dateFormat)
    }

    companion object {
        private const val ADDRESS = "ADDRESS"
        private const val TIME = "TIME"

        /**
         * Supplies the ADDRESS and TIME extras that readFioAddress and initViews read.
         */
        fun start(context: Context, fioAddress: String, fioTime: String) {
            Intent(context, FioWalletActivity::class.java).apply {
                putExtra(ADDRESS, fioAddress)
                putExtra(TIME, fioTime)
            }.also { context.startActivity(it) }
        }
    }

}
