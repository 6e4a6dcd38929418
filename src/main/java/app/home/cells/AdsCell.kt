package app.home.cells

import android.content.Context

import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.setup.ViewIds

import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R

import com.google.android.gms.ads.AdRequest

class AdsCell() : CellAdapter<Unit>(Unit) {

    var adRequest: AdRequest? = null

    private var loadedView: AdView? = null

    override val layoutRes = R.layout.cell_ads

    override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        // Returns when this view already holds the stored request, so rebinding the same view never
        // builds or hands it a second request.
        if (adRequest != null && loadedView === holder.view.findViewById<AdView>(ViewIds.adView)) return

        // Create an ad request.
        holder.view.findViewById<AdView>(ViewIds.adView).apply {
            if (adRequest == null) adRequest = AdRequest.Builder().build()
            loadedView = this
            loadAd(adRequest!!)
        }
    }
}
