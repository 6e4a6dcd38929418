/*
 * Abstract base for the lucky-wheel fragments. onCreateView inflates the layout that a subclass
 * names in getLayoutId, and onViewCreated then calls initViews, so subclasses can look up their
 * views there. The LuckyWheelViewModel is fetched lazily from the host activity's
 * ViewModelProvider, so fragments in the same activity share one instance. loadAd shows and fills
 * a banner for non-pro users, and onDestroyView calls hideKeyboard.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.AppFlags
import app.extensions.hideKeyboard
import app.extensions.show
import app.luckywheel.LuckyWheelViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

abstract class LuckyWheelBaseFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            return inflater.inflate(getLayoutId(), container, false)
        } catch (e: Exception) {
            e.printStackTrace()
            // Inflation errors are printed and then rethrown, so a bad layout id still fails
            // instead of returning a null view.
            throw e
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideKeyboard()
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews()

    private val luckyWheelViewModel: LuckyWheelViewModel by lazy {
        ViewModelProvider(requireActivity()).get(LuckyWheelViewModel::class.java)
    }

    protected val viewModel: LuckyWheelViewModel get() {
        return luckyWheelViewModel
    }

    fun loadAd(mAdView :AdView?){
        // For pro users the ad view is neither shown nor loaded, and its visibility is left as it
        // was.
        if (AppFlags.isProUser()) return

        MobileAds.initialize(activity) { result ->
            onConsentResult(result)
        }
            val adRequest = AdRequest.Builder().build()
        mAdView?.show()
            mAdView?.loadAd(adRequest)
    }

    private fun onConsentResult(result: InitializationStatus) {

    }

    protected fun finish() {
        if (activity != null) {
            activity!!.onBackPressed()
        }
    }

}
