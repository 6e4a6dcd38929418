/*
 * Lists the FIO addresses returned by FioApi.getFioNames and links to registration, per-address
 * wallets and the request manager. initViews loads keys, wires the clicks and shows a loading
 * indicator. onResume refetches the names every time the screen is resumed, stores them in the
 * shared FioApi.fioAddresses list and shows them as AddressCell rows. Each row shows the address
 * and its expiry.
 */
package com.fenbefen.wallet.screen.fio

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.show
import app.fio.FioApi
import app.midas.api.subscribeIoMainResult
import app.settings.ConfigKey
import app.settings.DateUtils
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.shareView.chains.fio.FioAddress

class FioAddressActivity : BackButtonActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, FioAddressActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadAddresses()
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_fio_home_pro else R.layout.activity_fio_home
    }

    override fun initViews() {
        FioApi.loadKeys(true)

        if (AppFlags.isProUser()) {
            // Only the pro layout swaps the empty-state image, and the !! assumes that layout's
            // recycler has an empty view set.
            findViewById<EmptyRecyclerView>(ViewIds.recyclerView).emptyView!!
                .findViewById<AppCompatImageView>(ViewIds.emptyImage).setImageResource(R.drawable.ic_logo_fio_pro)
        }

        findViewById<View>(R.id.btnRegister).setOnClickListener(::onRegisterClicked)
        findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setOnCellClickListener(::onAddressClicked)
        findViewById<View>(R.id.btnRequest).setOnClickListener(::onRequestClicked)
        // The indicator is dismissed in loadAddresses's callback, whether the fetch succeeds or
        // fails.
        showLoading()
    }

    private fun loadAddresses() {
        // Because this runs on every resume, coming back from registration or a wallet screen
        // refreshes the list.
        FioApi.getFioNames().subscribeIoMainResult {
            if (it.isSuccess) {
                val response = it.getOrNull()!!
                // The shared list is replaced rather than appended to, so repeated resumes never
                // leave duplicates.
                FioApi.fioAddresses.apply {
                    clear()
                    addAll(response.addresses)
                }
                findViewById<Button>(ViewIds.btnRequest).show()
                // Rows appear in reverse of the response order, so addresses [a, b, c] are shown
                // as c, b, a.
                findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setCells(response.addresses.reversed().map {
                    AddressCell(it)
                })
            }
            // On failure the shared list is emptied, but the recycler keeps whatever rows it
            // showed before.
            if (it.exceptionOrNull() != null) {
                FioApi.fioAddresses.clear()
            }
            dismissLoading()
        }
    }

    private fun onRegisterClicked(v: View) {
        // The public key is appended directly to the configured fio_url, with no separator added.
        val url = ConfigKey.fio_url.getRawString() + FioApi.publicKey
        WebViewActivity.start(this, url)
    }

    private fun onAddressClicked(address: FioAddress) {
        FioWalletActivity.start(this, address.fioAddress, address.expiration)
    }

    private fun onRequestClicked(v: View?) {
        FioRequestManagerActivity.start(this)
    }

    inner class AddressCell(val address: FioAddress) : CellAdapter<FioAddress>(address) {
        override fun getLayoutId(): Int {
            return if (AppFlags.isProUser()) R.layout.item_fio_address_pro else R.layout.item_fio_address
        }

        /**
         * Binding reads the cell's own address and ignores the data argument.
         */
        override fun bindView(holder: CellViewHolder, position: Int, context: Context, data: Any?) {
            holder.itemView.findViewById<TextView>(ViewIds.addressText).text = address.fioAddress
            // If the expiration doesn't match this pattern, parseDate yields null and the expiry
            // text stays empty.
            holder.itemView.findViewById<TextView>(ViewIds.expiresText).text = ""
            DateUtils.parseDate(address.expiration, "yyyy-MM-dd'T'HH:mm:ss")?.let {
                holder.itemView.findViewById<TextView>(ViewIds.expiresText).text = holder.itemView.context.getString(R.string.expires_time) + ": " + DateUtils.formatDate(it, DateFormats.instance.dateTimeFormat)
            }
        }
    }
}
