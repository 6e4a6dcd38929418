/*
 * Lets the user turn lucky-wheel auto-claim on or off for one chain, optionally with an address.
 * The address can be typed, pasted, scanned (request 111) or picked from contacts (request 112),
 * and the EditText and viewModel.addressText are kept in sync both ways. observeAddresses feeds
 * pairs into viewModel.resolvedAddresses. On confirm, a checked box validates the address and
 * sends it, while an unchecked box sends an empty one, and the LuckyApi.setAutoClaim response
 * picks a success or error dialog. initViews must run first, because chainCode comes from the
 * arguments and is dereferenced with !! throughout.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.Observable
import com.google.android.gms.ads.AdView
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.contact.ContactActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import com.fenbefen.wallet.view.customviews.FIOCheckImageView
import app.config.AppFlags
import app.config.DeviceSecurity
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.extensions.getIntOrDefault
import app.extensions.getStringOrNull
import app.extensions.showError
import app.fio.FioApi
import app.approve.LoadingDialog
import app.midas.api.subscribeIoMainResult
import app.settings.observeAddresses
import app.settings.ClipboardHelper
import app.settings.ActivityTracker
import app.settings.ToastHelper
import app.wallet.NetworkWallet

class LuckyWheelAutoClaimFragment : LuckyWheelBaseFragment(), View.OnClickListener {

    /**
     * Holds the address subscriptions made in bindAddressField and is cleared in onDestroyView.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Read from the "CODE_CHAIN" argument before setupViews, which needs it for the hint and for
     * observeAddresses.
     */
    private var chainCode: String? = null
    private var address: String? = null

    /**
     * The getter returns the view model's map on each access, so writes through addressMap land in
     * the view model.
     */
    private val addressMap: HashMap<String, String>
        get() = viewModel.resolvedAddresses

    /**
     * An empty string is rejected before the registry lookup, and a null chainCode throws at the
     * !!.
     */
    fun isValidAddress(address: String): Boolean {
        if (address.isEmpty()) {
            return false
        }
        return NetworkWallet.ChainRegistry.isAddressValidOn(chainCode!!, address)
    }

    override fun getLayoutId(): Int =
        if (AppFlags.isProUser()) R.layout.fragment_luckywheel_auto_claim_pro
        else R.layout.fragment_luckywheel_auto_claim

    override fun initViews() {
        address = arguments?.getString("ADDRESS")
        chainCode = arguments?.getString("CODE_CHAIN")
        setupViews()

        // Order matters here: the chain wallet's address is filled in first, then a non-empty
        // "ADDRESS" argument overwrites it and pre-checks auto-claim.
        val wallet = NetworkWallet.ChainRegistry.findWalletFor(chainCode!!)
        if (wallet != null) {
            requireView().findViewById<EditText>(R.id.edtAddress).setText(wallet.address)
        }
        if (!address.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edtAddress).setText(address)
            requireView().findViewById<AppCompatCheckBox>(R.id.cbAutoClaim).isChecked = true
        }

        FioApi.loadKeys(false)

        // Load ads
        loadAd(view?.findViewById<AdView>(R.id.adView))
    }

    private fun setupViews() {
        requireView().findViewById<FrameLayout>(R.id.flContact).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.edtAddress).hint = "${chainCode} ${getString(R.string.txt_address)}"
        requireView().findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flPaste).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flCamera).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_luckywheel_confirm).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flContact).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener(this)

        bindAddressField()
    }

    private fun bindAddressField() {
        // Every edit to the field is copied into viewModel.addressText, which is one half of the
        // two-way sync.
        requireView().findViewById<TextView>(R.id.edtAddress).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.addressText.set(s.toString())
            }
        })

        val addressField = requireView().findViewById<EditText>(R.id.edtAddress)
        // Each emitted pair is stored as first → second in the view model's resolvedAddresses.
        disposables.add(
            addressField.observeAddresses(
                chainCode!!,
                requireView().findViewById<FIOCheckImageView>(R.id.iv_fio_address)
            ).subscribe { addressMap[it.first] = it.second }
        )

        // Without a subscription stored on the field the text is not synced back from the view model
        val subscription = requireView().findViewById<EditText>(R.id.edtAddress).tag as? io.reactivex.disposables.Disposable ?: return
        disposables.add(subscription)

        viewModel.addressText.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                val current = view?.findViewById<EditText>(R.id.edtAddress)?.text?.toString().orEmpty()
                val next = viewModel.addressText.get()
                // The equality check ends the loop: setText fires afterTextChanged, which sets
                // addressText again with the same value, and no second setText follows.
                if (current != next) {
                    view?.findViewById<EditText>(R.id.edtAddress)?.setText(next)
                }
            }
        })
    }

    /**
     * Validation only applies when chainCode is non-empty, so the !! inside isValidAddress holds;
     * with no chain code any input passes.
     */
    private fun checkAddressInput(): Boolean {
        if (!chainCode.isNullOrEmpty() && !isValidAddress(viewModel.enteredAddress)) {
            ToastHelper.showMessage(getString(R.string.msg_error_address_empty))
            return false
        }
        return true
    }

    /**
     * Checked box: the address must pass checkAddressInput before submitClaim(true). Unchecked
     * box: submitClaim(false) runs without any validation.
     */
    private fun submit() {
        if (requireView().findViewById<AppCompatCheckBox>(R.id.cbAutoClaim).isChecked) {
            if (checkAddressInput()) submitClaim(true)
        } else {
            submitClaim(false)
        }
    }

    /**
     * For example, withAddress=false sends chainCode with "" as the address. The loading dialog is
     * dismissed before the result is examined, so it closes on both success and failure.
     */
    fun submitClaim(withAddress: Boolean) {
        val addr = if (withAddress) viewModel.enteredAddress else ""
        LoadingDialog.show(requireContext())
        subscribeIoMainResult(LuckyApi.setAutoClaim(chainCode!!, addr)) { result ->
            LoadingDialog.dismiss(requireContext())
            if (result.isSuccess) {
                val json = result.getOrNull() as JsonObject
                val code = json.getIntOrDefault("response_code")
                // Only response_code 200 counts as success; that dialog closes the screen when
                // dismissed. Any other code shows the response's "data" string as the error title.
                if (code == 200) {
                    AlertDialogFragment.Builder(childFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setOnDismissListener { finish() }
                        .build()
                } else {
                    AlertDialogFragment.Builder(childFragmentManager)
                        .setType(DialogType.ERROR)
                        .setTitle(json.getStringOrNull("data"))
                        .build()
                }
            }
            // On a failed result, the exception is shown through the shared error dialog.
            result.exceptionOrNull()?.showError(childFragmentManager)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 111 comes from the QR scanner started in onClick; a non-empty result is put into
        // the field without validation.
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            val address = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            if (address.isNullOrEmpty()) return
            view?.findViewById<EditText>(R.id.edtAddress)?.setText(address)
        }

        // Request 112 comes from the contact picker, and its result must pass
        // viewModel.validateAddress before it replaces the field text.
        if (resultCode == Activity.RESULT_OK && requestCode == 112) {
            val address = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            if (address != null) {
                if (viewModel.validateAddress(address)) {
                    view?.findViewById<EditText>(R.id.edtAddress)?.setText(address)
                } else {
                    ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
                }
            }
        }
    }

    /**
     * clear disposes the subscriptions but keeps the composite usable if the view is created
     * again.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rl_luckywheel_confirm -> {
                ActivityTracker.track(requireActivity())
            }
            R.id.btn_confirm -> submit()
            R.id.flCamera -> ScanQrCodeActivity.startScanFromFragment(this, 111)
            R.id.btnBack -> finish()
            R.id.flContact -> ContactActivity.startFromFragment(this, 112, chainCode!!)
            // A paste writes only to the view model; the field picks it up through the property
            // callback registered in bindAddressField.
            R.id.flPaste -> ClipboardHelper.readClipboard()?.let { viewModel.addressText.set(it) }
        }
    }

    companion object
}
