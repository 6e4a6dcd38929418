/*
 * Shows two tabs, CPU/NET delegation and RAM, for one token. start puts the token in the intent,
 * initViews reads it back and setupTabs passes it to both fragments. The activity therefore has to
 * be opened through start, or the token!! calls throw.
 */
package com.fenbefen.wallet.screen.coindetail

import app.order.lending.TabPagerAdapter
import android.content.Context
import android.content.Intent
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.crypto.Token
import app.eos.delegate.EosDelegateFragment
import app.eos.delegate.EosRamFragment
import kotlinx.android.synthetic.main.activity_eos_delegate.*

class EosDelegateActivity : BackButtonActivity() {
    //region properties
    private var token: Token? = null
    //endregion

    private fun setupTabs() {
        //setup view pager
        val adapter = TabPagerAdapter(supportFragmentManager)
        // Both fragments get the same token instance from the intent.
        adapter.addFragment(getString(R.string.eos_cpu_net), EosDelegateFragment.newInstance(token!!))
        adapter.addFragment(getString(R.string.eos_ram), EosRamFragment.newInstance(token!!))

        viewPager.adapter = adapter
        // This runs after the adapter is assigned, so the tabs are built from the two pages added
        // above.
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun initViews() {
        // The key must match the one start uses at putExtra.
        token = intent.getParcelableExtra(Token.javaClass.name)
        setupTabs()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_eos_delegate
    }

    companion object {
        //start
        fun start(context: Context, token: Token) {
            val newIntent = Intent(context, EosDelegateActivity::class.java)
            newIntent.putExtra(Token.javaClass.name, token)
            context.startActivity(newIntent)
        }
    }
}
