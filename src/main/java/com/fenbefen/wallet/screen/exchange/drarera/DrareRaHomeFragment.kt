/*
 * Main page of the DrareRa flow. It picks a pro or regular layout from AppFlags, builds a two-tab
 * pager holding the convert and transaction history fragments, and wires a sign-out button.
 * Sign-out stores an empty token with DrareRaService and finishes the host only when it is a
 * DrareRaActivity. A transaction passed to queue is held in a companion field and shown in a
 * dialog on the next onResume, then cleared, so it appears once.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import app.config.AppFlags
import app.extensions.show
import app.drarera.DrareRaTransactionDialog
import app.order.lending.TabPagerAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.drarera.Transaction
import com.fenbefen.wallet.view.customviews.MidasTabLayout
import drarera.DrareRaService

@SuppressLint("SetTextI18n")
class DrareRaHomeFragment : DrareRaBaseFragment() {

    companion object {

        // Transaction whose details are shown the next time the fragment resumes
        private var pendingTransaction: Transaction? = null

        /**
         * Companion storage outlives fragment instances, so whichever instance resumes next shows
         * the queued transaction; passing null cancels a pending one.
         */
        fun queue(transaction: Transaction?) {
            pendingTransaction = transaction
        }

    }

    override fun getLayoutResId() = if (AppFlags.isProUser())
        R.layout.fragment_moon_pay_home_pro else R.layout.fragment_moon_pay_home

    override fun setupViews(context: Context) {
        setupTabs()
        setupSignOut()
    }

    private fun setupSignOut() {
        requireView().findViewById<View>(ViewIds.imvSignOut).show()
        requireView().findViewById<ImageView>(ViewIds.imvSignOut).setOnClickListener {
            DrareRaService.saveToken("")
            (activity as? DrareRaActivity)?.finish()
        }
    }

    private fun setupTabs() {
        val pagerAdapter = TabPagerAdapter(childFragmentManager)
        pagerAdapter.addFragment(getString(R.string.txt_exchange), DrareRaConvertFragment())
        pagerAdapter.addFragment(getString(R.string.history), DrareRaTransactionsFragment())
        requireView().findViewById<ViewPager>(ViewIds.viewPager).adapter = pagerAdapter
        // With only two pages, a limit of 2 keeps both tab fragments alive, so switching tabs does
        // not recreate either one.
        requireView().findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = 2
        val tabLayout = requireView().findViewById<MidasTabLayout>(ViewIds.tabLayout)
        tabLayout.setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.viewPager))
    }

    override fun onResume() {
        super.onResume()
        if (pendingTransaction != null) {
            DrareRaTransactionDialog.show(
                    childFragmentManager,
                    pendingTransaction!!,
                    activityViewModel.getCurrencyById(pendingTransaction!!.baseCurrencyId),
                    activityViewModel.findLoadedCurrencyById(pendingTransaction!!.currencyId)
            )
            // Cleared after showing so that resuming again, for example after returning from
            // another screen, does not reopen the same dialog.
            pendingTransaction = null
        }
    }

}
