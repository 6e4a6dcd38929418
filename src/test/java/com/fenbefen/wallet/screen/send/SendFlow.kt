package com.fenbefen.wallet.screen.send

import android.view.View
import android.widget.EditText
import app.approve.SignConfirmDialog
import app.config.CoinType
import app.send.BaseSendFragment
import app.wallet.tokens.TransactionListFragment
import app.wallet.tokens.WalletFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView

/** The steps the chains' job tests share: a wallet from the seed, Home's balance and history, a send from the send screen. */
object SendFlow {
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")

    /** The wallet of [chain] imported from the test seed; its address. */
    fun wallet(chain: CoinType): String {
        chain.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        return WalletInfo.findWallet(chain.name)!!.address
    }

    /** Waits until Home's token list shows [code] with [balance]. */
    fun balanceShows(home: HomeActivity, code: String, balance: String) {
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("$balance $code") { tokens.getAllItem<Token>().any { it.code == code && it.formatBalance(false) == balance } }
    }

    /** Home's transaction list once it shows [count] transactions. */
    fun history(home: HomeActivity, count: Int = 1): List<Transaction> {
        home.findViewById<View>(R.id.tvTransaction).performClick()
        val tab = home.supportFragmentManager.fragments.filterIsInstance<WalletFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<TransactionListFragment>().single().requireView()
        // Pulled to refresh, as the user does: the list shows what the chain holds now.
        val pull = tab.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)
        (androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(pull) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = tab.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the history") { list.getAllItem<Transaction>().size >= count }
        return list.getAllItem()
    }

    /** The send screen of [code] from [home]. */
    fun open(home: HomeActivity, code: String): SendTokenActivity {
        SendTokenActivity.start(home, Token.findByCode(code)!!)
        return AppStart.follow(home, SendTokenActivity::class.java).also { AppStart.runUntil("the screen") { true } }
    }

    fun fragment(send: SendTokenActivity) = send.supportFragmentManager.fragments.filterIsInstance<BaseSendFragment>().single()

    /** Types the receiver, amount and memo, presses Next and, when [confirm], confirms with the PIN. */
    fun send(send: SendTokenActivity, receiver: String, amount: String, memo: String? = null, confirm: Boolean = true) {
        memo?.let { fragment(send).memoView!!.text = it }
        send.findViewById<EditText>(R.id.edtAddress).setText(receiver)
        send.findViewById<EditText>(R.id.edtAmount).setText(amount)
        // The screen takes the typed address after a pause in typing.
        val typed = System.currentTimeMillis()
        AppStart.runUntil("the address") { System.currentTimeMillis() - typed > 800 }
        send.findViewById<View>(R.id.btnNext).performClick()
        if (!confirm) return
        val dialog = { send.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog") { dialog()?.view != null }
        dialog()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
    }
}
