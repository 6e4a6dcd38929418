/*
 * Collects the destination address, plus a tag or memo for currencies that support one, and stores
 * both in the shared activity view model before navigating to the make-payment screen. onCreate
 * seeds the view model's wallet address from the local wallet that matches the selected currency,
 * and setupViews copies it into the address field. An address can also come from the clipboard, a
 * QR scan or the address book; scan and address-book results return through onActivityResult, and
 * all three sources go through fillAddress, which validates before writing.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import app.config.DeviceSecurity as AppConstants
import app.config.AppFlags
import app.config.CoinType
import app.extensions.hide
import app.extensions.requestPermissionFromActivity
import app.extensions.show
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.drarera.Currency
import com.fenbefen.wallet.screen.contact.ContactActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import wallet.model.PaymentRequest

class DrareRaReceivingAddressFragment : DrareRaBaseFragment() {

    /**
     * Gives "Tag" only when the selected currency's upper code equals the XRP enum name, otherwise
     * "Memo"; the same word labels the field and fills the invalid-field toast.
     */
    private fun getExtraIdName(): String {
        return if (currency.upperCode == CoinType.XRP.name) {
            "Tag"
        } else {
            "Memo"
        }
    }

    /**
     * Read from the view model on every access and force-unwrapped, so any use before a currency
     * is selected throws.
     */
    private val currency: Currency
        get() = activityViewModel.selectedCurrency()!!

    /**
     * Both layouts must contain every view id looked up in this class.
     */
    override fun getLayoutResId(): Int = if (AppFlags.isProUser()) {
        R.layout.fragment_jalveno_receiving_address_pro
    } else {
        R.layout.fragment_jalveno_receiving_address
    }

    override fun setupViews(context: Context) {
        requireView().findViewById<TextView>(ViewIds.tvDestinationAddress).text =
            getString(R.string.destination_address, currency.upperCode)
        requireView().findViewById<EditText>(ViewIds.etAddress).setText(activityViewModel.getWalletAddress())

        // For a tagged currency the label reads, for example, "XRP Tag"; for any other code it
        // reads "<code> Memo".
        if (currency.isSupportsAddressTag) {
            show(requireView().findViewById(ViewIds.llExtraId))
            requireView().findViewById<TextView>(ViewIds.tvExtraId).text =
                String.format("%s %s", currency.upperCode, getExtraIdName())
        } else {
            hide(requireView().findViewById(ViewIds.llExtraId))
        }
        requireView().findViewById<FrameLayout>(ViewIds.flAddressBook).setOnClickListener {
            // The chosen address comes back through onActivityResult under
            // REQUEST_GET_ADDRESS_FROM_ADDRESS_BOOK.
            ContactActivity.startFromFragment(
                this,
                REQUEST_GET_ADDRESS_FROM_ADDRESS_BOOK,
                currency.label
            )
        }

        requireView().findViewById<FrameLayout>(ViewIds.flPaste).setOnClickListener {
            // An empty clipboard does nothing; any text still has to pass fillAddress.
            ClipboardHelper.readClipboard()?.let(this::fillAddress)
        }

        requireView().findViewById<FrameLayout>(ViewIds.flScanQr).setOnClickListener {
            // The scanner starts only from the permission callback; its result returns under
            // REQUEST_SCAN_CODE.
            requestPermissionFromActivity(
                Manifest.permission.CAMERA
            ) {
                ScanQrCodeActivity.startScanFromFragment(this, REQUEST_SCAN_CODE)
            }
        }

        requireView().findViewById<Button>(ViewIds.btnNext).setOnClickListener {
            var address = requireView().findViewById<EditText>(ViewIds.etAddress).text.toString().trim()
            // Without tag support the tag is blank, yet it is still checked by isValidTag and
            // stored, replacing any tag saved earlier.
            var tag = if (currency.isSupportsAddressTag) {
                requireView().findViewById<EditText>(ViewIds.etExtraId).text.toString().trim()
            } else ""
            // The address is checked first, so at most one toast shows per tap, and nothing is
            // written unless both checks pass.
            if (!activityViewModel.isValidAddress(address)) {
                ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
                return@setOnClickListener
            }
            if (!activityViewModel.isValidTag(tag)) {
                ToastHelper.showMessage(getString(R.string.msg_invalid_field, getExtraIdName()))
                return@setOnClickListener
            }
            activityViewModel.setWalletAddress(address)
            activityViewModel.setWalletAddressTag(tag)
            // Both values are stored before navigating, so the next screen can read them from the
            // view model.
            findNavController().navigate(R.id.action_drareRaReceivingAddressFragment_to_drareRaMakePaymentFragment)
        }
        loadAds()
    }

    // Accepts either a plain address or a payment request carrying one.
    private fun fillAddress(address: String) {
        // Raw text is tried first; otherwise it is parsed as a payment request. If parsing returns
        // null, nothing happens and no toast appears; the toast shows only when parsing succeeds
        // but the embedded address is invalid.
        if (activityViewModel.isValidAddress(address)) {
            requireView().findViewById<EditText>(ViewIds.etAddress).setText(address)
        } else {
            PaymentRequest.parse(address)?.let {
                if (activityViewModel.isValidAddress(it.address)) {
                    requireView().findViewById<EditText>(ViewIds.etAddress).setText(it.address)
                } else {
                    ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both results use the same extra key; only the scan result is also rejected when empty.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCAN_CODE) {
            val address = data?.getStringExtra(AppConstants.ExportAction.SEND_DATA.toString())
            if (address.isNullOrEmpty()) return
            fillAddress(address)
        }

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_GET_ADDRESS_FROM_ADDRESS_BOOK) {
            data?.getStringExtra(AppConstants.ExportAction.SEND_DATA.toString())?.let(this::fillAddress)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setupViews fills the field, so the field starts with this wallet's address,
        // or an empty string when no wallet matches the currency label; each creation overwrites
        // the address held in the view model.
        activityViewModel.setWalletAddress(NetworkWallet.findWalletFor(activityViewModel.selectedCurrency()?.label ?: "")?.address?: "")
    }

    companion object {
        /**
         * These two codes tell the results apart in onActivityResult, so they must differ.
         */
        private const val REQUEST_SCAN_CODE = 111
        private const val REQUEST_GET_ADDRESS_FROM_ADDRESS_BOOK = 112
    }
}
