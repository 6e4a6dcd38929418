/*
 * Lets the user choose the address that a lucky-wheel prize is paid to, then submits the claim.
 * start passes a prize id and an optional chain code as extras, and initViews reads them before
 * setting up the views. The address field and the shared TransferViewModel address are kept in
 * sync both ways, and the field can be filled by paste, QR scan, contact pick or the wallet
 * registered for the chain. Claiming checks the address when a chain code is set, asks for the
 * PIN, calls LuckyApi, and shows a success or error dialog that closes the screen when dismissed.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.databinding.Observable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinDialog
import app.config.AppFlags
import app.config.DeviceSecurity
import app.extensions.getStringOrDefault
import app.extensions.showError
import app.fio.FioApi
import app.approve.LoadingDialog
import app.midas.api.subscribeIoMainResult
import app.settings.ActivityTracker
import app.settings.observeAddresses
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.setup.ViewIds
import app.transfer.TransferViewModel
import app.wallet.NetworkWallet
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.screen.contact.ContactActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import com.fenbefen.wallet.view.customviews.FIOCheckImageView
import io.reactivex.disposables.Disposable

class LuckyWheelSelectAddressActivity : BackButtonActivity(), View.OnClickListener {

    /**
     * Stays -1 when the extra is absent, and submitClaim treats -1 as a claim by chain code.
     */
    private var prizeId: Int? = null
    /**
     * Null or empty means no chain: address validation is skipped and the contact button is not
     * made visible.
     */
    private var chainCode: String? = null

    override fun getLayoutId(): Int {
        // Pro users get a separate layout, and both layouts must contain every view id looked up
        // below.
        return if(AppFlags.isProUser()) R.layout.activity_luckywheel_confirm_claim_pro else R.layout.activity_luckywheel_confirm_claim
    }
    private val viewModel: TransferViewModel by lazy { obtainViewModel(this) }

    private fun submitClaim() {
        LoadingDialog.obtain(this).show()
        // When prizeId is -1, chainCode must be non-null or the `!!` throws. Both calls send
        // selectedAddress, not the raw field text.
        val subscribe = if (prizeId != -1) {
            LuckyApi.claimPrize(prizeId!!, viewModel.selectedAddress)
        } else {
            LuckyApi.claimPrizeByChain(chainCode!!, viewModel.selectedAddress)
        }
        subscribeIoMainResult(subscribe) { result ->
            result.onSuccess {
                LoadingDialog.dismiss(this)
                val message = it.getStringOrDefault("data")
                // A successful response can still carry the message "error". Its data field is
                // shown in either case, and dismissing either dialog finishes the activity.
                if(it.getStringOrDefault("message") == "error"){
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.ERROR)
                        .setTitle(getString(R.string.txt_error))
                        .setMessage(message)
                        .setOnDismissListener { finish() }
                        .build()
                }else{
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setMessage(message)
                        .setOnDismissListener { finish() }
                        .build()
                }
            }
            // On failure the screen stays open, so the user can try again.
            result.onFailure {
                it.showError(supportFragmentManager)
                LoadingDialog.dismiss(this)
            }
        }
    }

    private fun getAddressMap(): HashMap<String, String> {
        return viewModel.addressNames
    }

    private fun validateAddress(): Boolean {
        // Without a chain code any address passes, which also keeps the `chainCode!!` in
        // isValidAddress from being reached.
        if (chainCode.isNullOrEmpty()) return true
        if (!isValidAddress(viewModel.selectedAddress)) {
            ToastHelper.showMessage(getString(R.string.msg_error_address_empty))
            return false
        }
        return true
    }

    /**
     * Needs a non-null chainCode; validateAddress calls it only after checking that.
     */
    fun isValidAddress(address: String): Boolean {
        return when {
            address.isEmpty() -> false
            else -> NetworkWallet.ChainRegistry.isAddressValidOn(
                chainCode!!,
                address
            )
        }
    }

    override fun initViews() {
        // Extras must be read before setupViews, which reads chainCode.
        prizeId = intent.getIntExtra(EXTRA_PRIZE_ID, -1)
        chainCode = intent.getStringExtra(EXTRA_CODE_CHAIN)
        setupViews()
        FioApi.loadKeys(false)
        // With a chain code, the contact picker becomes visible and the field is prefilled with
        // the matching wallet's address, or set empty when none is found. setText fires the
        // watcher, so the view model's address follows the field.
        if(chainCode?.isNotEmpty() == true){
            findViewById<FrameLayout>(ViewIds.flContact).visibility = View.VISIBLE
            findViewById<EditText>(ViewIds.edtAddress).hint = "$chainCode ${getString(R.string.txt_address)}"
            val currentWallet = NetworkWallet.ChainRegistry.findWalletFor(chainCode!!)
            findViewById<EditText>(ViewIds.edtAddress).setText(currentWallet?.address)
        }
        loadAd(findViewById<AdView>(ViewIds.mAdView))
    }

    private fun setupViews() {
        findViewById<Button>(ViewIds.btn_claim).setOnClickListener(this)
        findViewById<FrameLayout>(ViewIds.flPaste).setOnClickListener(this)
        findViewById<FrameLayout>(ViewIds.flCamera).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.rl_luckywheel_confirm).setOnClickListener(this)
        findViewById<FrameLayout>(ViewIds.flContact).setOnClickListener(this)
        bindAddressInput()
        // The claim button starts disabled while the field is empty, and onAddressResolved repeats
        // this check after each resolved address.
        findViewById<Button>(ViewIds.btn_claim).isEnabled = !findViewById<EditText>(ViewIds.edtAddress).text?.toString().isNullOrEmpty()

        // A null chain code is observed as an empty one.
        val d = findViewById<EditText>(ViewIds.edtAddress).observeAddresses(
            chainCode.orEmpty(),
            findViewById<FIOCheckImageView>(ViewIds.iv_fio_address)
        )
            .subscribe { onAddressResolved(it) }
        // clear drops earlier subscriptions, so calling setupViews again keeps only the newest
        // observer. The field's tag is tracked too when it holds a Disposable; otherwise the early
        // return skips it.
        disposables.clear()
        disposables.add(d)
        disposables.add(findViewById<EditText>(ViewIds.edtAddress).tag as? Disposable              ?: return)
    }


    private fun bindAddressInput() {
        val responseAddress = findViewById<EditText>(ViewIds.edtAddress)
        responseAddress.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                viewModel.address.set(s.toString())
            }
        })

        viewModel.address.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Writes back only when the text differs, so a change that came from the watcher
                // does not call setText again and loop.
                if (findViewById<EditText>(ViewIds.edtAddress).text.toString() != viewModel.address.get()) findViewById<EditText>(ViewIds.edtAddress).setText(viewModel.address.get())
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle incoming from QR scanner
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            val qrCode = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            if (qrCode.isNullOrEmpty()) return
            findViewById<EditText>(ViewIds.edtAddress)?.setText(qrCode)
        }

        // Request 112 is the contact picker. Unlike a scan, the chosen address is checked by the
        // view model and rejected with a toast when it is invalid.
        if (resultCode == Activity.RESULT_OK && requestCode == 112) {
            data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())?.let {
                if (viewModel.isValidAddress(it)) {
                    findViewById<EditText>(ViewIds.edtAddress)?.setText(it)
                }else{
                    ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.flPaste -> {
                val address = ClipboardHelper.readClipboard()
                // Clipboard text goes to the view model, whose callback copies it into the field;
                // a null clipboard changes nothing.
                if (address != null) viewModel.address.set(address)
            }
            R.id.btn_claim -> {
                if (validateAddress()){
                    // The claim is sent only when the PIN dialog reports true.
                    PinDialog.show(this) { if (it) submitClaim() }
                }
            }
            // chainCode!! throws if this is tapped without a chain code; the button is only made
            // visible when one is set.
            R.id.flContact -> ContactActivity.start(this, 112, chainCode!!)

            R.id.flCamera -> ScanQrCodeActivity.startScanForResult(this, 111)

            R.id.rl_luckywheel_confirm -> ActivityTracker.track(this)
        }
    }

    private fun onAddressResolved(it: kotlin.Pair<String, String>) {
        // Stores the name resolved for an address in the view model's addressNames map, replacing
        // any earlier entry under the same key.
        getAddressMap()[it.first] = it.second
        findViewById<Button>(ViewIds.btn_claim).isEnabled = !findViewById<EditText>(ViewIds.edtAddress).text?.toString().isNullOrEmpty()
    }

    companion object {

        /**
         * Uses the activity as owner, so repeated calls for the same activity return the same
         * TransferViewModel.
         */
        fun obtainViewModel(activity: FragmentActivity): TransferViewModel =
            ViewModelProvider(activity).get(TransferViewModel::class.java)

        private const val EXTRA_PRIZE_ID = "ID_PRIZE"
        private const val EXTRA_CODE_CHAIN = "CODE_CHAIN"

        /**
         * Pass -1 as prizeId to claim by chain code, in which case chainCode must be non-null.
         */
        fun start(context: Context, prizeId: Int, chainCode : String?) {
            val intent = Intent(context, LuckyWheelSelectAddressActivity::class.java)
            intent.putExtra(EXTRA_PRIZE_ID, prizeId)
            intent.putExtra(EXTRA_CODE_CHAIN, chainCode)
            context.startActivity(intent)
        }
    }
}
