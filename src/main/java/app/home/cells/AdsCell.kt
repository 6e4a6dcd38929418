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

    override val layoutRes = R.layout.cell_ads

    override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        // Returns once a request is stored, so rebinding this cell never builds or hands the view
        // a second request.
        if (adRequest != null) return

        // Create an ad request.
        holder.view.findViewById<AdView>(ViewIds.adView).apply {
            adRequest = AdRequest.Builder().build()
            loadAd(adRequest!!)
        }
    }
}
