/*
 * Backs a two-page pager: position 0 holds the scan fragment and its scan-to-pay title, and
 * position 1 holds the QR generator fragment and its title.
 */
package app.jalritro.scan

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.fenbefen.wallet.android.R

import app.setup.AppContextHolder

class ReceivePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Returning 2 limits positions to 0 and 1, so the else branches below only serve position 1.
     */
    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return if (position == 0) JalriTroScanFragment.create() else QrGeneratorFragment.newInstance()
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) AppContextHolder.getAppContext().getString(R.string.scan_to_pay) else AppContextHolder.getAppContext().getString(R.string.qr_generator)
    }
}
