/*
 * Provides a shared shell for the DrareRa exchange screens. onCreateView inflates a common frame
 * layout and places the subclass's own layout inside its flContent container; onViewCreated then
 * wires the back arrow and hands off to setupViews. Subclasses reach shared state through one
 * activity-scoped view model and may call loadAds once their views exist.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.AppFlags
import app.extensions.hideKeyboard
import app.extensions.show
import app.drarera.DrareRaViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.fenbefen.wallet.android.R
import kotlinx.android.synthetic.main.fragment_moon_pay.*

abstract class DrareRaBaseFragment : Fragment() {
    protected abstract fun getLayoutResId(): Int
    // Scoped to the activity, so every DrareRa fragment shares one instance.
    protected val activityViewModel: DrareRaViewModel by lazy { ViewModelProvider(requireActivity()).get(DrareRaViewModel::class.java) }

    protected abstract fun setupViews(context: Context)

    override fun onResume() {
        super.onResume()
        hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back arrow goes through the activity's back handling instead of removing this
        // fragment directly.
        iv_back.setOnClickListener { finish() }

        setupViews(view.context)
    }

    protected fun finish() {
        activity?.onBackPressed()
    }

    fun loadAds() {
        // Pro users return before any ad initialization or request is made.
        if (AppFlags.isProUser()) {
            return
        }
        MobileAds.initialize(activity) { onConsentResult() }
        val adRequest = AdRequest.Builder().build()
        val adView = view?.findViewById<AdView>(R.id.adView)
        if (adView != null) {
            adView.show()
            adView.loadAd(adRequest)
        }
    }

    private fun onConsentResult() {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_moon_pay, container, false)!!
        // attachToRoot is true, so the subclass layout becomes a child of flContent and the frame
        // view stays the fragment's root.
        inflater.inflate(getLayoutResId(), view.findViewById(R.id.flContent), true)
        return view
    }
}
