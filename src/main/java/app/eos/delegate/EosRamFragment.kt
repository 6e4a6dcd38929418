/*
 * Shows the EOS wallet's RAM usage and current RAM price, and lets the user buy RAM for itself or
 * another account, or sell its own RAM. onContextReady builds an EosApi from the wallet's key and
 * address, then fetches account resources and price; callbacks update the views and the shared
 * price field. Buying turns the entered EOS amount into bytes using that price, and selling turns
 * the entered KB into bytes. Both submit through EosApi, and once the success dialog is dismissed
 * they fetch resources and price again. Two radio groups switch between the buy and sell panels
 * and between a self and another receiver.
 */
package app.eos.delegate

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.bnb.api.EosApi
import app.config.AppFlags
import app.config.CoinType
import eos.EosAccount
import app.extensions.capitalize
import app.extensions.div
import app.extensions.formatFixed
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import app.settings.ToastHelper
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.crypto.Token
import kotlinx.android.synthetic.main.fragment_eos_ram.*
import java.math.BigDecimal
import java.math.BigInteger

class EosRamFragment : BaseFragment() {

    companion object {
        /**
         * The token goes into the arguments bundle keyed by its class name, which is the key
         * tokenLazy reads back.
         */
        fun newInstance(token: Token): Fragment {
            return EosRamFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(Token::class.java.name, token)
                }
            }
        }
    }

    /**
     * Lazy, because arguments can only be read after the fragment exists; the !! throws if the
     * fragment was created without newInstance.
     */
    private val tokenLazy = lazy { requireArguments().getParcelable<Token>(Token::class.java.name)!! }
    private val account = NetworkWallet.walletFor(CoinType.EOS.name)
    /**
     * Holds the EOS/KB value from the latest fetchRamPrice callback. It stays 0.0 until the first
     * one arrives, and buyRamForAccount does not buy while it is 0.0.
     */
    private var price = 0.0
    private var isBuyMode = true
    private var isSelfReceiver = true
    lateinit var eosApi: EosApi

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.fragment_eos_ram_pro else R.layout.fragment_eos_ram

    override fun onContextReady(context: Context) {
        tv_total_balance.text = if (AppFlags.isProUser()) {
            tokenLazy.value.formatBalance()
        } else {
            "Balances:   ${tokenLazy.value.formatBalance()}"
        }
        rbtn_sell.text = getString(R.string.sell).capitalize()
        // Must be assigned before loadResources and loadPrice, since both call into eosApi.
        eosApi = EosApi(
                account.privateKey,
                account.address
        )
        loadResources()
        loadPrice()

        // Buy mode shows the buy panel and the receiver choice; sell mode hides them and shows the
        // sell panel with the RAM balance.
        radioGroup.setOnCheckedChangeListener { _, id ->
            isBuyMode = id == R.id.rbtn_buy

            ll_sell_amount.visibility = if (isBuyMode) View.GONE else View.VISIBLE
            btn_sell.visibility = if (isBuyMode) View.GONE else View.VISIBLE
            tv_total_balance_sell.visibility = if (isBuyMode) View.GONE else View.VISIBLE

            ll_buy_amount.visibility = if (isBuyMode) View.VISIBLE else View.GONE
            btn_buy.visibility = if (isBuyMode) View.VISIBLE else View.GONE
            tv_total_balance.visibility = if (isBuyMode) View.VISIBLE else View.GONE

            ll_receiver.visibility = if (isBuyMode) View.VISIBLE else View.GONE
        }
        btn_sell.setOnClickListener {
            sellRam()
        }
        btn_buy.setOnClickListener {
            buyRamForAccount()
        }
        btn_sell.text = btn_sell.text.toString().capitalize()
        btn_buy.text = btn_buy.text.toString().capitalize()

        // Choosing another receiver reveals the contact field whose text buyRamForAccount uses as
        // the receiving account.
        ram_owner_radio_group.setOnCheckedChangeListener { _, id ->
            isSelfReceiver = id == R.id.rbtn_to_self
            ll_contact.visibility = if (isSelfReceiver) View.GONE else View.VISIBLE
        }

        swipe_refresh.setOnRefreshListener {
            // The pull indicator is cleared at once; loadResources shows the rl_loading overlay
            // instead.
            swipe_refresh.isRefreshing = false
            loadResources()
            loadPrice()
        }
        if (AppFlags.isProUser()) {
            listOf(rbtn_buy, rbtn_sell, rbtn_to_self, rbtn_to_other).forEach {
                // Only on API 23 are the radio buttons tinted with the theme's primary colour;
                // every other API level gets the gradient drawable.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
                    it.buttonTintList = ColorStateList.valueOf(context.getThemeColor(R.attr.color_primary))
                else it.setButtonDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.bg_radio_gradient_pro))
            }
        }
    }

    private fun loadResources() {
        show(rl_loading)
        eosApi.getEosAccount { eosAccount, eosError ->
            if (view == null) return@getEosAccount
            hide(rl_loading)
            eosAccount?.let {
                showResources(it)
            }
        }
    }

    private fun loadPrice() {
        eosApi.getRamPrice { price, eosError ->
            if (view == null) return@getRamPrice
            // On error the callback returns early, so price keeps its previous value and the label
            // is not changed.
            if (eosError != null || price == null) return@getRamPrice
            this.price = price
            tv_price.text = "${getString(R.string.price)}: ${formatFixed(this.price, 4)} EOS/KB"
        }
    }

    private fun buyRamForAccount() {
        if (et_buy.text.isNullOrEmpty()) {
            ToastHelper.showStringResource(R.string.must_not_empty)
            return
        }
        // With no price yet, this only starts a fetch and returns; the user has to tap buy again
        // once it arrives.
        if (price <= 0.0) {
            loadPrice()
            return
        }
        showLoading()
        val amount = if (et_buy.text.isNotEmpty()) et_buy.text.toString() else "0"

        // EOS amount divided by the price per KB, converted to bytes
        val ram = (amount.toBigDecimal().toDouble() / price * 1024).toString().toBigDecimal().toBigInteger()

        val receiver = if (isSelfReceiver) account.address else et_receiver_account.text.toString()
        eosApi.buyRam(ram, receiver) { txid, eosError ->
            if (!isAdded) return@buyRam
            dismissLoading()
            if (eosError != null) showError(eosError, parentFragmentManager) else {
                AlertDialogFragment.Builder(parentFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setOnDismissListener {
                            // Fetching again after the dialog closes shows the RAM balance and
                            // price after the transaction.
                            loadResources()
                            loadPrice()
                        }
                        .build()
            }

        }
    }

    private fun showResources(eosAccount: EosAccount) {
        // Integer percentage of free RAM. For example, 3000 bytes available of 8000 gives 300000 /
        // 8000 = 37, and the remainder is dropped.
        progress_bar.setPercent((eosAccount.ramAvailable() * BigInteger("100") / eosAccount.getRamTotal()).toInt())
        progress_bar.setContent("My remain: ${formatKb(eosAccount.ramAvailable())} KB/${formatKb(eosAccount.getRamTotal())} KB")
        tv_total_balance_sell.text = if (AppFlags.isProUser()) {
            "${formatKb(eosAccount.ramAvailable())} KB"
        } else {
            "Balances:  ${formatKb(eosAccount.ramAvailable())} KB"
        }
    }

    private fun sellRam() {
        if (et_sell.text.isNullOrEmpty()) {
            ToastHelper.showStringResource(R.string.must_not_empty)
            return
        }
        showLoading()
        val amount = if (et_sell.text.isNotEmpty()) et_sell.text else null ?: "0"
        // KB converted to bytes
        val ram = amount.toString().toBigDecimal().toDouble() * 1024
        eosApi.sellRam(ram.toBigDecimal().toBigInteger()) { txid, eosError ->
            if (!isAdded) return@sellRam
            dismissLoading()
            if (eosError != null) showError(eosError, parentFragmentManager) else {
                AlertDialogFragment.Builder(parentFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setOnDismissListener {
                            loadResources()
                            loadPrice()
                        }
                        .build()
            }
        }
    }

    private fun formatKb(bytes: BigInteger): String {
        // Divides bytes by 1024 through the div extension with 2 as its second argument;
        // toPlainString keeps the text out of exponent notation.
        return bytes.toBigDecimal().div(BigDecimal(1024), 2).toPlainString()
    }
}
