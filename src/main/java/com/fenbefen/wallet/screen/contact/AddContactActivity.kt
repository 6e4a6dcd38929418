/*
 * Adds or edits a contact on one chain. The contact arrives as an intent extra and fills the form,
 * and saving validates the input and writes the contact to the default Realm. A camera QR reader
 * runs alongside the form. It fills the address from a scanned raw address or from a parsed
 * payment request, but only when the address is valid on the contact's chain. start asks for
 * camera permission before it launches the screen. The camera is started in setupQrReader and
 * onResume and stopped in onPause.
 */
package com.fenbefen.wallet.screen.contact

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.DecodeHintType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.helper.qrcode.QRCodeReaderView
import com.fenbefen.wallet.model.ContactObject
import app.extensions.capitalize
import app.extensions.requestPermission
import app.extensions.show
import io.realm.Realm
import java.util.EnumMap
import kotlinx.android.synthetic.main.activity_add_contact_pro.*
import wallet.model.PaymentRequest
import util.data.delay
import app.settings.AnimationHelper
import app.settings.LocaleContextWrapper
import app.settings.ToastHelper
import app.wallet.NetworkWallet

class AddContactActivity : BaseActivity(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Read lazily from the intent, and if the extra is missing it throws with the extras or data
     * string as the message, so a bad launch fails on first use.
     */
    private val contactObject: ContactObject by lazy {
        val intent = this.intent
        val key = ContactObject::class.java.name
        intent.getParcelableExtra<ContactObject>(key) ?: throw NullPointerException(intent.getExtras()?.toString() ?: intent.dataString)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_contact_pro
    }

    /**
     * Checks run in order: empty address, empty name, then validity on the contact's chain, and
     * only the first failure is shown.
     */
    private fun saveContact() {
        val address = edtAddress.getText().toString()
        val name = edtName.getText().toString()

        if (address.isEmpty()) {
            ToastHelper.showStringResource(R.string.msg_error_address_empty)
        } else if (name.isEmpty()) {
            // Builds the message from the two string resources joined by a space, lowercased, then
            // passed through capitalize.
            val message = listOf(getString(R.string.name), getString(R.string.must_not_empty)).joinToString(" ")
                    .lowercase().capitalize()
            ToastHelper.showMessage(message)
        } else if (!NetworkWallet.ChainRegistry.isAddressValidOn(contactObject.chain, address)) {
            val errorMessage = getString(R.string.msg_error_address_not_validate)
            ToastHelper.showMessage(errorMessage)
        } else {
            var isEditMode = false
            // A time of 0 marks a new contact, which gets the current time, while a nonzero time
            // means an existing contact being edited, and that time is kept.
            if (contactObject.time == 0L) {
                contactObject.time = System.currentTimeMillis()
            } else {
                // edit mode
                isEditMode = true
            }

            // A fresh object built from the form fields and the original chain and time is what
            // gets written.
            val contact = ContactObject(name, address, contactObject.chain, contactObject.time)

            // use closes the Realm instance once the transaction block returns.
            Realm.getDefaultInstance().use { db -> db.executeTransaction { realm ->
                realm.insertOrUpdate(contact)
                ToastHelper.showStringResource(if (isEditMode) R.string.msg_save_contact_successfully
                else R.string.msg_add_contact_successfully)
                finish()
            } }
        }
    }

    private fun setupQrReader() {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        // TRY_HARDER makes ZXing spend more effort per frame to find a code.
        hints[DecodeHintType.TRY_HARDER] = true

        qrCodeReader.show()
        qrCodeReader.setDecodeHints(hints)
        // Autofocus repeats every 5000 ms, that is every 5 seconds.
        qrCodeReader.setAutofocusInterval(5000L)
        qrCodeReader.setOnQRCodeReadListener(this)
        qrCodeReader.initCamera()
        qrCodeReader.startCamera()
    }

    /**
     * A scan is first tried as a bare address and then as a payment request, and if neither gives
     * a valid address on this chain the field is left unchanged.
     */
    override fun onQRCodeRead(text: String?, points: Array<PointF>?) {
        if (text == null) return

        if (NetworkWallet.ChainRegistry.isAddressValidOn(contactObject.chain, text)) {
            edtAddress.setText(text)
        } else {
            val request = PaymentRequest.parse(text)
            if(request != null && NetworkWallet.ChainRegistry.isAddressValidOn(contactObject.chain, request.address)){
                edtAddress.setText(request.address)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context with the saved language so this screen's strings follow the app's
        // language setting.
        super.attachBaseContext(LocaleContextWrapper.wrapContext(newBase, LocaleContextWrapper.getSavedLanguage()))
    }

    override fun onPause() {
        super.onPause()
        // The camera is released while the screen is paused and restarted in onResume.
        qrCodeReader?.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        qrCodeReader?.startCamera()
    }

    override fun initViews() {
        edtName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_NULL) {
                // An IME_NULL action saves and consumes the event, and other actions return false
                // so default handling goes on.
                saveContact()
                return@setOnEditorActionListener true
            }
            false
        }

        // Pre-fills from the passed contact, and when it comes from startWithChain without an
        // address the field starts empty.
        edtAddress.setText(contactObject.address)
        edtName.setText(contactObject.name)

        ivBack.setOnClickListener { finish() }

        btnSave.setOnClickListener { saveContact() }

        setupQrReader()

        ivCameraGuide.setImageResource(R.drawable.cameraguide)
        // The camera guide appears and scales in after delay(0.4).
        delay(0.4) {
            ivCameraGuide.visibility = View.VISIBLE
            AnimationHelper.scaleIn(ivCameraGuide)
        }
    }

    companion object {
        //start
        fun start(activity: AppCompatActivity, contact: ContactObject) {
            // The screen is launched only from the permission callback, so the QR reader has
            // camera access when it starts.
            activity.requestPermission(Manifest.permission.CAMERA) {
                val newIntent = Intent(activity, AddContactActivity::class.java)
                newIntent.putExtra(ContactObject::class.java.name, contact)
                activity.startActivity(newIntent)
            }
        }

        fun startWithChain(activity: AppCompatActivity, chain: String, address: String? = null) {
            // A null address becomes an empty string, and the contact is built for the given
            // chain.
            val contact = ContactObject(address = address ?: "", chain = chain)
            start(activity, contact)
        }
    }
}
