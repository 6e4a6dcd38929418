/*
 * Base fragment that inflates the layout a subclass names and then passes the view's context to
 * the subclass once the view exists. It also offers loading-dialog helpers tied to the fragment's
 * context, and a banner-ad loader that returns early for pro users.
 */
package com.fenbefen.wallet.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import app.config.AppFlags
import app.approve.LoadingDialog

abstract class BaseFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so subclasses can use their views here.
        onContextReady(view.context)
    }

    fun dismissLoading() {
        // LoadingDialog is looked up by context; requireContext throws if the fragment is not
        // attached.
        LoadingDialog.dismiss(requireContext())
    }

    fun loadAdBanner(mAdView: AdView?) {
        if (AppFlags.isProUser()) return

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(context) {}
        // Create an ad request.
        val adRequest = AdRequest.Builder().build()
        // A null view is skipped, although the request has already been built.
        mAdView?.loadAd(adRequest)
    }

    fun isLoadingShowing(): Boolean {
        return LoadingDialog.obtain(requireContext()).isShowing
    }

    fun showLoading() {
        LoadingDialog.obtain(requireContext()).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Lets this fragment add items to the activity's options menu.
        setHasOptionsMenu(true)
        // Inflates with no parent, so the layout params on the XML root are not applied.
        return View.inflate(inflater.context, getLayoutId(), null)
    }

    @LayoutRes
    abstract fun getLayoutId(): Int
    abstract fun onContextReady(context: Context)
}
