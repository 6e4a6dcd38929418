/*
 * Generates a new mnemonic for the given network and shows its words in a two-column grid. When
 * the user moves on, it hands the same phrase to the confirm screen. The window stays secure from
 * initViews until onDestroy, so the words cannot be captured in screenshots.
 */
package com.fenbefen.wallet.screen.seedword

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager

import androidx.recyclerview.widget.GridLayoutManager

import app.chain2.ChainConfig
import app.config.AppFlags
import app.config.CoinType
import app.order.lending.SeedNumberAdapter

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity

import kotlinx.android.synthetic.main.activity_seed_word.*

class SeedWordActivity : BaseActivity() {

    private var mnemonic = ""
    private var words: ArrayList<String> = arrayListOf()
    private var adapter: SeedNumberAdapter? = null
    // Placeholder until initViews reads the network from the intent.
    private var network = CoinType.ETH

    companion object {
        fun start(context: Context, network: CoinType) {
            val intent = Intent(context, SeedWordActivity::class.java)
            intent.putExtra(CoinType::class.java.name, network.ordinal)
            context.startActivity(intent)
        }
    }

    private fun openConfirm(view: View) {
        SeedWordConfirmActivity.launch(this, mnemonic, network)
    }

    override fun onDestroy() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser())
            R.layout.activity_seed_word_pro
        else
            R.layout.activity_seed_word
    }

    override fun initViews() {
        val networkId = intent.getIntExtra(CoinType::class.java.name, -1).takeUnless { it == -1 }
        // A missing extra fails here at the !!; a present one indexes CoinType.values(), so the
        // sender must pass an ordinal.
        network = networkId?.let { CoinType.values()[it] }!!

        // Each call to initViews generates a new phrase rather than reusing an earlier one.
        mnemonic = ChainConfig.chainServices.generateMnemonic()
        words = mnemonic.split(" ") as ArrayList<String>

        adapter = SeedNumberAdapter(words)
        rcySeedNumber.layoutManager = GridLayoutManager(this, 2)
        rcySeedNumber.adapter = adapter
        adapter!!.notifyDataSetChanged()

        // The method reference fits the click listener's View parameter, and the confirm screen
        // receives the exact phrase shown in the grid.
        llBtnNext.setOnClickListener(::openConfirm)
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
