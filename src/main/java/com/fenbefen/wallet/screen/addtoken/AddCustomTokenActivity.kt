/*
 * Lets the user add a custom token by contract address on an Ethereum-style chain. An address
 * typed (debounced), pasted or scanned goes to checkContractAddress, which validates it for
 * selectedChain and either reuses a locally stored token or asks that chain's channel for token
 * info. showToken puts the result into selectedToken and the form, and enables Next. saveToken
 * then persists that token, or one built from the form, with custom priority, posts an event and
 * closes after a success dialog. selectedChain drives both validation and lookup, so initViews
 * sets it before any address check.
 */
package com.fenbefen.wallet.screen.addtoken

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.config.AppFlags
import app.config.CoinType
import app.config.DeviceSecurity
import app.extensions.copyFromRealmOrSelf
import app.extensions.debouncedTextChanges
import app.extensions.rxSingle
import app.extensions.saveObject
import app.extensions.toWalletToken
import app.midas.api.subscribeIoMainResult
import app.settings.ActivityTracker
import app.settings.ClipboardHelper
import app.token.CustomTokenEvent
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import kotlinx.android.synthetic.main.activity_add_custom_token.*
import midas.chain.eth.BaseEthChannel
import org.greenrobot.eventbus.EventBus

class AddCustomTokenActivity : BackButtonActivity(), View.OnClickListener {

    /**
     * Names of CoinType entries whose channel is a BaseEthChannel, minus ZIL, in declaration
     * order. Dropdown positions index straight into this list.
     */
    val chainNames: List<String> = CoinType.values()
        .filter { it.networkParams.channel is BaseEthChannel }
        .filter { it != CoinType.ZIL }
        .map { it.name }

    /**
     * Changed only through selectChain, and initViews replaces this default with
     * chainNames.first().
     */
    var selectedChain: String = "ETH"
        private set

    val networkDropDown: DropDown<String> by lazy {
        val tokens = Token.findAll().filter { it.isChain }
        // Each chain is labelled with the name of its stored chain token, else its raw name. The
        // click index maps back into chainNames, so both lists must keep the same order.
        DropDown.Builder(
            this, chainNames.map { chain -> tokens.firstOrNull { it.chain == chain }?.name ?: chain })
            .anchor(tvNetwork)
            .setOnItemClickListener { adapter, _, i, v ->
                val name = chainNames[i]
                selectChain(name)
            }.build()
    }
    /**
     * Last lookup result. Null disables Next, and saveToken uses it in preference to the form
     * fields.
     */
    private var selectedToken: Token? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        val scanData =
            data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString()) ?: return

        when (requestCode) {
            // Lowercasing matches the paste path. Setting the text also fires the debounced
            // listener, which runs the address check.
            CODE_SCAN_QR ->
                edtAddress.setText(scanData.toLowerCase())
        }
    }

    override fun getLayoutId(): Int {
        // Both layouts must contain every view id used here.
        return if (AppFlags.isProUser()) {
            R.layout.activity_add_custom_token_pro
        } else {
            R.layout.activity_add_custom_token
        }
    }

    override fun initViews() {
        selectChain(chainNames.first())
        // The 500 ms debounce runs lookups only after typing pauses. The subscription is added to
        // disposables.
        edtAddress.debouncedTextChanges(500).subscribe {
            onAddressTextChanged(it)
        }?.let { disposables.add(it) }
        flCamera.setOnClickListener(this)
        flPaste.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        rlRoot.setOnClickListener(this)
        tvNetwork.setOnClickListener(this)
        loadAd(adView)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flPaste -> {
                val data = ClipboardHelper.readClipboard()
                data?.let {
                    // Whitespace and line breaks are stripped so a copied multi-line address still
                    // validates.
                    edtAddress.setText(data.trim().replace("\n", "").toLowerCase())
                }
            }

            R.id.flCamera -> ScanQrCodeActivity.startScanForResult(
                this, CODE_SCAN_QR
            )

            R.id.btnNext -> {
                saveToken()
            }
            R.id.rlRoot -> {
                ActivityTracker.hideKeyboard(this)
            }
            R.id.tvNetwork -> {
                networkDropDown.show()
            }
        }
    }

    fun selectChain(value: String) {
        selectedChain = value
        val token = Token.findByCode(selectedChain)
        tvNetwork.text = token?.name ?: selectedChain
        // Address validity and the lookup code both depend on the chain, so the current address is
        // checked again.
        checkContractAddress(edtAddress.text.toString())
    }

    private fun checkContractAddress(address: String) {
        // A blank address leaves the previous error and button state unchanged.
        if (address.isBlank()) return
        if (!isValidAddress(address)) {
            edtAddress.error = getString(R.string.msg_error_address_not_validate)
            btnNext.isEnabled = false
            return
        }
        edtAddress.error = null
        // Local lookup key, e.g. chain ETH and address 0xab12 gives "ETH@0xab12", the same format
        // saveToken builds.
        val code = "$selectedChain@$address"
        val token = Token.findByCode(code)
        if (token == null) {
            // Not stored locally: look the token up on the selected chain
            rxSingle {
                val wallet = NetworkWallet.findWalletFor(selectedChain)
                val channel = wallet?.channel
                channel?.getTokenInfo(address)
            }.subscribeIoMainResult { result ->
                val token = result.getOrNull()?.toWalletToken()
                    ?.takeIf { it.name.isNotEmpty() && it.symbol.isNotEmpty() }
                    ?.apply { priority = Token.PRIORITY_CUSTOM }
                // A failed lookup, or info with an empty name or symbol, ends in showToken(null).
                // That flags the address and disables Next.
                showToken(token)
            }
        } else {
            showToken(token.copyFromRealmOrSelf())
        }
    }

    private fun onAddressTextChanged(address: String) {
        // Only the checked value is lowercased; the field text stays as typed.
        val validAddress = address.toLowerCase()
        checkContractAddress(validAddress)
    }

    private fun validateInputs(): Boolean {
        if (!isValidAddress(edtAddress.text.toString())) {
            edtAddress.error = getString(R.string.msg_error_address_not_validate)
            return false
        }

        // Only the first empty field gets an error, because the loop returns on it.
        val requiredFields = listOf(edtTokenName, edtTokenCode, edtTokenDecimals)

        requiredFields.forEach { field ->
            if (field.text.toString().isEmpty()) {
                field.error = getString(R.string.must_not_empty)
                return false
            }
        }

        return true
    }

    private fun isValidAddress(address: String): Boolean {
        return NetworkWallet.isAddressValidOn(selectedChain, address)
    }

    private fun saveToken() {
        if (!validateInputs()) {
            return
        }

        val token = selectedToken ?: Token().apply {
            chain = selectedChain
            contractAddress = edtAddress.text.toString().trim().toLowerCase()
            code = "$chain@$contractAddress"
            name = edtTokenName.text.toString().trim()
            symbol = edtTokenCode.text.toString().trim()
            // Non-numeric decimals fall back to 0.
            decimals = edtTokenDecimals.text.toString().toIntOrNull() ?: 0
        }
        // Priority is set on the copy that is saved, marking it as custom.
        val savedToken = token.copyFromRealmOrSelf().apply { priority = Token.PRIORITY_CUSTOM }
        savedToken.saveObject()

        // Notify listeners of the new token.
        EventBus.getDefault().post(CustomTokenEvent(token, "addCustomToken"))

        // Show a success dialog whose callback finishes the activity.
        AlertDialogFragment.Builder(supportFragmentManager).setType(DialogType.SUCCESS)
            .setMessage(getString(R.string.txt_success)).setOnDismissListener {
                // The activity closes only once the success dialog is dismissed.
                finish()
            }.build()
    }


    fun showToken(token: Token?) {
        selectedToken = token
        btnNext.isEnabled = selectedToken != null
        // A null token shows the invalid-address error and clears all three fields.
        edtAddress.error =
            if (selectedToken == null) getString(R.string.msg_error_address_not_validate) else null
        edtTokenName.setText(selectedToken?.name ?: "")
        edtTokenCode.setText(selectedToken?.symbol ?: "")
        edtTokenDecimals.setText(selectedToken?.decimals?.toString() ?: "")
    }

    companion object {
        /**
         * Matched against requestCode in onActivityResult to accept scan results.
         */
        private const val CODE_SCAN_QR = 111
        fun start(context: Context) =
            context.startActivity(Intent(context, AddCustomTokenActivity::class.java))
    }
}
