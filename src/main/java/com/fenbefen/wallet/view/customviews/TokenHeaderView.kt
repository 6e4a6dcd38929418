/*
 * Shows a token's name, USD value, balance and daily change in an inflated header, then, for chain
 * wallets holding a private key, subscribes to live account data to fill a total line.
 * setTokenData drives everything: it stores the token, writes the static fields, hides the total
 * and then, depending on chain, attaches an observer that later rewrites the amount and total.
 * updateAccountDetail reads the stored token, so it relies on setTokenData having run first.
 * Observing needs the view's context to be a LifecycleOwner.
 */
package com.fenbefen.wallet.view.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import app.config.AppFlags
import app.config.CoinType
import app.extensions.formatWithUnit
import app.extensions.hide
import app.extensions.show
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import midas.chain.tron.model.AccountDetail
import app.setup.ViewIds
import app.wallet.FctWallet
import app.wallet.McashWallet
import app.wallet.NetworkWallet
import app.wallet.TronWallet

class TokenHeaderView(context: Context, attributeSet: AttributeSet) :
    RelativeLayout(context, attributeSet) {

    /**
     * Assigned only in setTokenData; the account observer reads its decimals and symbol, and that
     * observer is registered only after this is set.
     */
    private lateinit var mToken: Token

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        // Inflated with no parent, so layout params are set by hand below: the pro layout spans
        // the full width, while the standard one wraps its content.
        val headerView = View.inflate(
            context,
            if (AppFlags.isProUser()) R.layout.token_header_pro else R.layout.token_header,
            null
        )
        headerView.layoutParams = if (AppFlags.isProUser())
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        else
            LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        addView(headerView)
    }

    /**
     * Sums allowance, frozen, stake, balance and witness stake (0 when absent) in smallest units,
     * then scales by the token's decimals: a sum of 2,500,000 with 6 decimals shows 2.5, and a
     * balance of 1,000,000 shows 1. A null account leaves the previous text in place.
     */
    private fun updateAccountDetail(header: TokenHeaderView, account: AccountDetail?) {
        if (account == null) {
            return
        }
        val balance = account.getAllowanceAmount() + account.getTotalFrozen() + account.getStakeTotal() + account.getBalance() + (account.getWitnessStake()?.stakeAmount
            ?: 0L)
        val total = BigDecimal(
            BigInteger.valueOf(balance),
            header.mToken.decimals,
            MathContext.UNLIMITED
        )
        val deposit = BigDecimal(
            BigInteger.valueOf(account.getBalance()),
            header.mToken.decimals,
            MathContext.UNLIMITED
        )
        val amount = header.findViewById<AppCompatTextView>(ViewIds.amount)
        // Replaces the formatBalance text set by setTokenData with only the spendable balance,
        // while the summed figure goes to the total line.
        amount.text = deposit.formatWithUnit(symbol = header.mToken.symbol)
        val balanceTextView = header.findViewById<TextView>(ViewIds.totalMcash)
        balanceTextView.text = total.formatWithUnit(symbol = header.mToken.symbol + " ${context.getString(R.string.total)}")
    }

    private fun updateTotalStake(header: TokenHeaderView, balance: BigInteger?) {
        val balanceTextView = header.findViewById<TextView>(ViewIds.totalMcash)
        // Writes the value as given, without scaling by decimals, followed by the EC unit.
        balanceTextView.text = "${balance} EC"
    }

    @SuppressLint("SetTextI18n")
    fun setTokenData(token: Token) {
        this.mToken = token

        val coinName = findViewById<TextView>(ViewIds.tokenName)
        coinName.text = token.name
        val balanceByUSD = findViewById<TextView>(ViewIds.balanceUsd)
        balanceByUSD.text = token.balanceByUSD.formatWithUnit("$")
        val amount = findViewById<AppCompatTextView>(ViewIds.amount)
        amount.text = token.formatBalance()
        val percentValue = token.dailyChange
        findViewById<PercentHomeView>(ViewIds.percentHome).setPercentValue(
            percentValue,
            true
        )
        // Pro layout only: a change of exactly 0.0 counts as green, and the safe call tolerates a
        // layout without this container.
        if (AppFlags.isProUser()) {
            val ltPercent = findViewById<LinearLayout>(ViewIds.ltPercent)
            ltPercent?.setBackgroundResource(
                if (percentValue >= 0.0)
                    R.drawable.btn_green_gradient else R.drawable.btn_red_gradient
            )
        }
        val totalBalanceView = findViewById<TextView>(ViewIds.totalMcash)
        // Hidden up front so that every early return below leaves it hidden.
        totalBalanceView.hide()
        // Totals are only shown for wallets that hold a private key
        val priKey = NetworkWallet.findWalletFor(token.chain)?.privateKey ?: return
        if (priKey.isEmpty()) return
        // Watch addresses return here even when a key exists.
        if (token.isWatchAddress) {
            return
        }
        if (token.chain == CoinType.MCASH.name || token.chain == CoinType.TRX.name) {
            val liveAccount = if (token.chain == CoinType.MCASH.name) {
                McashWallet.account
            } else {
                TronWallet.account
            }

            if (context as? LifecycleOwner == null) {
                return
            }
            // Drops every observer this owner holds on the LiveData, so repeated calls leave only
            // one observer; this also removes observers that other views registered under the same
            // owner.
            liveAccount.removeObservers(context as LifecycleOwner)
            // Only the chain's native token gets the total; for other tokens the old observer is
            // removed and nothing replaces it.
            if (token.isChain) {
                findViewById<TextView>(ViewIds.totalMcash)
                    .show()
                liveAccount.observe(context as LifecycleOwner, {
                    updateAccountDetail(this, it)
                })
            }
        } else if (token.chain == CoinType.PEG.name || token.chain == CoinType.FCT.name) {
            if (context as? LifecycleOwner == null) {
                return
            }
            findViewById<TextView>(ViewIds.totalMcash)
                .show()
            FctWallet.ecBalanceLiveData.removeObservers(context as LifecycleOwner)
            FctWallet.ecBalanceLiveData.observe(context as LifecycleOwner, {
                updateTotalStake(this, it)
            })
        }

    }


}
