/*
 * Collects the payout address for an exchange kept in the activity-scoped view model, then asks
 * that view model for an estimate and moves on to the confirmation screen. The address field can
 * be typed into or filled from a scanned QR code, a picked contact or the clipboard; those three
 * sources go through setAddress, which accepts a valid address or email, or else the address
 * inside a parsed payment request. A watcher on the field records each FIO name with the address
 * it resolved to, and resolveAddress consults those records when Continue is pressed.
 * Subscriptions made in bindViews are kept in disposables and cleared when the view is destroyed.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.approve.LoadingDialog
import app.jalveno.JalvenoCreateTransactionViewModel
import app.config.AppFlags
import app.config.DeviceSecurity
import app.extensions.hide
import app.extensions.logError
import app.extensions.show
import app.fio.isValidEmail
import app.midas.api.subscribeIoMainResult
import app.settings.observeAddresses
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.screen.contact.ContactActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.view.customviews.FIOCheckImageView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import wallet.model.PaymentRequest

/**
 * Request codes let onActivityResult tell a scan result from a contact result, since both read the
 * same extra key.
 */
private const val REQUEST_SCAN_QR_CODE = 111
private const val REQUEST_SELECT_CONTACT = 112

class JalvenoSelectAddressFragment : BaseFragment() {

    private val viewModel by activityViewModels<JalvenoCreateTransactionViewModel>()
    /**
     * Name-to-address map filled only by onFioAddressLoaded; a later result for the same name
     * overwrites the earlier one.
     */
    private val fioAddresses = HashMap<String, String>()
    /**
     * Holds the FIO watcher subscription and any disposable found in the address field's tag until
     * onDestroyView.
     */
    private val disposables = CompositeDisposable()

    // A FIO name typed into the field stands for the address it was resolved to
    private val resolveAddress: String
        get() = requireView().findViewById<EditText>(ViewIds.edtAddress).text.toString().let { input ->
            val fioAddress = fioAddresses[input]
            // Example: with "name1" mapped to "addr1", typing "name1" yields "addr1"; an unknown
            // name, or one mapped to an empty string, yields the raw input.
            if (fioAddress.isNullOrEmpty()) input
            else fioAddress
        }

    private fun setAddress(value: String) {
        // A plain address or email is used as is; only other text is tried as a payment request.
        if (viewModel.isValidAddress(value) || value.isValidEmail()) {
            requireView().findViewById<EditText>(ViewIds.edtAddress).setText(value)
        } else {
            // If parsing returns null, nothing changes and no message is shown; the toast appears
            // only when a request parses but its address is invalid.
            PaymentRequest.parse(value)?.let {
                if (viewModel.isValidAddress(it.address)) {
                    requireView().findViewById<EditText>(ViewIds.edtAddress).setText(it.address)
                } else {
                    ToastHelper.showMessage(getString(R.string.msg_invalid_field, getString(R.string.txt_address)))
                }
            }
        }
    }

    /**
     * The views below are looked up by the same IDs whichever layout is chosen, so both layouts
     * need them.
     */
    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.fragment_jalveno_receiving_address_pro
        else R.layout.fragment_jalveno_receiving_address

    override fun onContextReady(context: Context) {
        // Listeners and the address watcher are attached before the field is prefilled further
        // down.
        bindViews()

        requireView().findViewById<TextView>(ViewIds.tvDestinationAddress).text =
            getString(R.string.destination_address, viewModel.to)

        val recipient = viewModel.recipient
        // The extra ID row is visible only with a recipient; onSendClicked reads edtExtraId under
        // the same condition.
        if (recipient.isNullOrBlank()) {
            requireView().findViewById<View>(ViewIds.llExtraId).hide()
        } else {
            requireView().findViewById<View>(ViewIds.llExtraId).show()
            requireView().findViewById<TextView>(ViewIds.tvExtraIdTitle).text =
                "%s %s".format(viewModel.to, viewModel.recipient)
        }

        // Prefills the app's own wallet address for the target currency when one exists; otherwise
        // the field is left as is.
        NetworkWallet.findWalletFor(viewModel.to)?.address?.let {
            requireView().findViewById<EditText>(ViewIds.edtAddress).setText(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not OK, and unknown request codes, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCAN_QR_CODE) {
            val address =
                data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            if (address.isNullOrEmpty()) return
            setAddress(address)
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_CONTACT) {
            val fioAddress =
                data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            // A contact's value is checked by setAddress just like a scanned one.
            fioAddress?.also { setAddress(it) }
        }
    }

    private fun bindViews() {
        requireView().findViewById<FrameLayout>(ViewIds.flContact).setOnClickListener(::openContactPicker)
        requireView().findViewById<FrameLayout>(ViewIds.flScanQr).setOnClickListener(::openQrScanner)
        requireView().findViewById<FrameLayout>(ViewIds.flPaste).setOnClickListener(::pasteFromClipboard)
        requireView().findViewById<Button>(ViewIds.btnContinue).setOnClickListener(::onSendClicked)

        loadAdBanner(requireView().findViewById<AdView>(ViewIds.adView))

        // Each emission is a pair of typed name and resolved address, given to onFioAddressLoaded.
        val fioWatcher =
            requireView().findViewById<EditText>(ViewIds.edtAddress).observeAddresses(
                viewModel.to,
                requireView().findViewById<FIOCheckImageView>(ViewIds.iv_fio_address)
            ).subscribe { fioAddress ->
                onFioAddressLoaded(fioAddress)
            }
        disposables.add(fioWatcher)

        // The address field may carry its own subscription in its tag
        (requireView().findViewById<EditText>(ViewIds.edtAddress).tag as? Disposable)?.apply {
            disposables.add(this)
        }
    }

    private fun openContactPicker(view: View?) {
        ContactActivity.startFromFragment(this, REQUEST_SELECT_CONTACT, viewModel.to)
    }


    private fun openQrScanner(view: View?) {
        ScanQrCodeActivity.startScanFromFragment(this, REQUEST_SCAN_QR_CODE)
    }

    private fun pasteFromClipboard(view: View?) {
        ClipboardHelper.readClipboard()?.let {
            setAddress(it)
        }
    }

    private fun onSendClicked(view: View?) {
        // Validation runs on the resolved value, so a FIO name passes only once its address has
        // been loaded.
        if (viewModel.isValidAddress(resolveAddress)) {
            viewModel.payoutAddress = resolveAddress
            // With no recipient, viewModel.extraId is left untouched.
            if (!viewModel.recipient.isNullOrBlank()) {
                val extraId = requireView().findViewById<EditText>(ViewIds.edtExtraId).text.toString()
                viewModel.extraId = extraId.trim()
            }
            // The dialog is dismissed first thing in the callback, on success and on failure
            // alike.
            LoadingDialog.show(requireContext())
            viewModel
                .estimateExchange()
                .subscribeIoMainResult {
                    LoadingDialog.dismiss(requireContext())

                    // A failure is only logged; the user stays on this screen with no message from
                    // here.
                    val exception = it.exceptionOrNull()
                    if (exception != null) {
                        exception.logError()
                    }
                    if (it.isSuccess) {
                        findNavController().navigate(R.id.action_receivingAddressFragment_to_confirmTransactionFragment)
                    }
                }
        } else {
            ToastHelper.showMessage(getString(R.string.msg_invalid_field, getString(R.string.txt_address)))
        }
    }

    private fun onFioAddressLoaded(result: Pair<String, String>) {
        fioAddresses[result.first] = result.second
    }

    /**
     * clear, unlike dispose, leaves the container usable, so a recreated view can add new
     * subscriptions.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
