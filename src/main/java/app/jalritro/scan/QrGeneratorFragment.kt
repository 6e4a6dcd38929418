/*
 * Collects order details, asks the payment repository for a QR payload, renders it as an image,
 * and lets the user save or share that image. onContextReady prepares the form. It shows the login
 * view when no pay token is stored and loads API keys when one is. It also wires every click and
 * the login dialog callback. createQrCode validates the form, sends the selected API key with the
 * order fields, then swaps the input panel for a result panel. Shared state is ordered: apiKeys
 * and selectedApiKeyIndex come from loadApiKeys and the key dropdown. The download and share
 * handlers read bitmap, which is assigned only after a successful creation.
 */
package app.jalritro.scan

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.base.LoginDialog
import com.fenbefen.wallet.base.LoginListener
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.jalritro.JalriTroActivity
import com.fenbefen.wallet.view.dropdown.SimpleDropDown
import app.config.AppFlags
import app.extensions.hide
import app.extensions.requestPermissionFromActivity
import app.extensions.show
import app.extensions.showError
import app.setup.ViewIds
import app.approve.LoadingDialog
import qrcode.QrCodeRenderer
import app.payment.PaymentGatewayRepository as JalriTroRepository
import app.midas.api.subscribeIoMainResult
import app.settings.AppPreferences
import app.settings.BitmapSaver
import app.settings.ToastHelper
import app.wallet.NetworkWallet

class QrGeneratorFragment : BaseFragment(), View.OnClickListener {
	/**
	 * Assigned only in createQrCode's success callback and read by the download and share
	 * handlers, so those buttons depend on a code having been created first.
	 */
	private lateinit var bitmap: Bitmap
	/**
	 * Position into apiKeys chosen in the API key dropdown; stays 0 until a selection is made.
	 */
	private var selectedApiKeyIndex = 0

	private var apiKeyDropDown: DropDown<Pair<String, String>>? = null
	private var tokenDropDown: DropDown<String>? = null

	/**
	 * Each pair's first value is sent to the repository as the key, and its second value is the
	 * label shown in the dropdown and the name field.
	 */
	private val apiKeys = mutableListOf<Pair<String, String>>()
	/**
	 * Parallel to tokenSymbols by position, so label index 2, "MAS - Midas Protocol", maps to
	 * symbol "MAS", and index 0 maps to an empty symbol meaning any token.
	 */
	private val acceptedTokenLabels = listOf("Accept any token", "ETH - Ethereum", "MAS - Midas Protocol", "MCASH - Mcashchain")

	val tokenSymbols = listOf("", "ETH", "MAS", "MCASH")

	override fun getLayoutId(): Int {
		return if (AppFlags.isProUser()) {
			R.layout.fragment_qrgenerator_pro
		} else {
			R.layout.fragment_qrgenerator
		}
	}

	override fun onContextReady(context: Context) {
		// Both fields are disabled so their text changes only through the dropdown selections
		// below.
		view!!.findViewById<TextInputEditText>(ViewIds.etApiKeyName).isEnabled = false
		view!!.findViewById<TextInputEditText>(ViewIds.etAcceptToken).isEnabled = false
		view!!.findViewById<TextInputEditText>(ViewIds.etAcceptToken).hint = acceptedTokenLabels[0]

		setupAcceptedTokenDropDown(acceptedTokenLabels)

		updateLoginVisibility()
		// A non-empty stored pay token is treated as the logged-in state, and only then are API
		// keys fetched.
		if (AppPreferences.getString("MCASH_PAY_TOKEN", "").isNotEmpty()) {
			loadApiKeys()
		}

		view!!.findViewById<Button>(ViewIds.btnCreate).setOnClickListener(this)
		view!!.findViewById<View>(ViewIds.viewAcceptSelect).setOnClickListener(this)
		view!!.findViewById<View>(ViewIds.viewApiSelect).setOnClickListener(this)
		view!!.findViewById<ImageView>(ViewIds.btnRefresh).setOnClickListener(this)
		view!!.findViewById<ImageView>(ViewIds.btnDownload).setOnClickListener(this)
		view!!.findViewById<ImageView>(ViewIds.btnShare).setOnClickListener(this)

		// The fragment registered under this id in the parent manager is cast to LoginDialog so
		// its login callback reaches handleLoginResult.
		parentFragmentManager.findFragmentById(ViewIds.loginDialog).let {
			(it as LoginDialog).setListener(object : LoginListener {
				override fun onLogin(loginInfo: Pair<String, String>) {
					handleLoginResult(loginInfo)
				}
			})
		}
	}

	override fun onClick(v: View?) {
		when {
			v?.id == R.id.btnCreate -> {
				createQrCode()
			}
			v?.id == R.id.viewAcceptSelect -> {
				tokenDropDown!!.show()
			}
			v?.id == R.id.viewApiSelect -> {
				apiKeyDropDown?.show()
			}
			v?.id == R.id.btnRefresh -> {
				clearForm()
			}
			v?.id == R.id.btnDownload -> {
				// The file name uses whole seconds, so 1700000123456 ms becomes
				// "QR_CODE1700000123"; the toast reports whether saveBitmap returned null.
				requestPermissionFromActivity(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
					val timeStamp = (System.currentTimeMillis() / 1000).toString()
					if (BitmapSaver.saveBitmap(requireContext().contentResolver, bitmap, "JalriTro QRcode", "QR_CODE$timeStamp ") != null) {
						ToastHelper.showStringResource(R.string.txt_save_success)
					} else {
						ToastHelper.showStringResource(R.string.txt_save_error)
					}
				}
			}
			v?.id == R.id.btnShare -> {
				requestPermissionFromActivity(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
					shareQrImage()
				}
			}
		}
	}

	/**
	 * Reference, API key name and amount are checked in that order, and the first empty one gets
	 * focus and stops the request. Description, order info and address may be empty.
	 */
	private fun createQrCode() {
		val orderId = view!!.findViewById<TextInputEditText>(ViewIds.edtReference).text.toString().trim()
		val orderAmount = view!!.findViewById<TextInputEditText>(ViewIds.edtAmount).text.toString().trim()
		val orderDescription = view!!.findViewById<TextInputEditText>(ViewIds.edtDescription).text.toString().trim()
		val orderInfo = view!!.findViewById<TextInputEditText>(ViewIds.edtOrderInfo).text.toString().trim()
		val walletAddress = view!!.findViewById<TextInputEditText>(ViewIds.edtAddress).text.toString().trim()
		val apiKeyName = view!!.findViewById<TextInputEditText>(ViewIds.etApiKeyName).text.toString().trim()

		if (!validateRequired(orderId, view!!.findViewById(ViewIds.edtReference))) {
			view!!.findViewById<TextInputEditText>(ViewIds.edtReference).requestFocus()
			return
		}
		if (!validateRequired(apiKeyName, view!!.findViewById(ViewIds.etApiKeyName))) {
			view!!.findViewById<TextInputEditText>(ViewIds.etApiKeyName).requestFocus()
			return
		}
		if (!validateRequired(orderAmount, view!!.findViewById(ViewIds.edtAmount))) {
			view!!.findViewById<TextInputEditText>(ViewIds.edtAmount).requestFocus()
			return
		}

		val selectedToken = view!!.findViewById<TextInputEditText>(ViewIds.etAcceptToken).text.toString()
		// Empty token text sends an empty symbol; otherwise the trimmed label is looked up, so
		// "ETH - Ethereum" at index 1 yields "ETH".
		val tokenSymbol = if (selectedToken.isNotEmpty()) tokenSymbols[acceptedTokenLabels.indexOf(selectedToken.trim())] else ""

		// The loading dialog is dismissed in the result callback on both success and failure.
		LoadingDialog.show(requireContext())

		// A non-empty key name implies a dropdown selection, because the name field is disabled
		// and filled only by that selection.
		JalriTroRepository.createQrCode(apiKeys[selectedApiKeyIndex].first, orderId, tokenSymbol, orderAmount, walletAddress, orderInfo, orderDescription).subscribeIoMainResult {
			LoadingDialog.dismiss(requireContext())
			it.onSuccess { qrcode ->
				bitmap = QrCodeRenderer.generateQR(context, qrcode)
				view!!.findViewById<ImageView>(ViewIds.imvQrCode).setImageBitmap(bitmap)

				hide(view!!.findViewById(ViewIds.rl_formInput))
				show(view!!.findViewById(ViewIds.rl_generator_info))

				view!!.findViewById<TextView>(ViewIds.tvDescription).text = orderDescription
				// The amount is shown with a dollar prefix, so "12.5" displays as "$12.5".
				view!!.findViewById<TextView>(ViewIds.tvAmount).text = "$${orderAmount}"
				view!!.findViewById<TextView>(ViewIds.tvOrderInfo).text = orderInfo
			}

			it.exceptionOrNull()?.let { ex ->
				ex.showError(childFragmentManager)
			}
		}
	}

	private fun loadApiKeys() {
		// Errors are shown first; on success the whole list is replaced and the dropdown rebuilt,
		// which discards any previous dropdown.
		JalriTroRepository.getApiKeys().subscribeIoMainResult {
			it.exceptionOrNull()?.let { ex ->
				ex.showError(childFragmentManager)
			}

			it.onSuccess { keys ->
				apiKeys.clear()
				apiKeys.addAll(keys)
				setupApiKeyDropDown(apiKeys)
			}
		}
	}

	/**
	 * Choosing a token writes its label and fills the address from the wallet on that token's
	 * chain. Position 0, or a symbol with no matching token, clears the address instead.
	 */
	private fun setupAcceptedTokenDropDown(acceptedTokens: List<String>) {
		tokenDropDown = DropDown
			.Builder(requireContext(), acceptedTokens)
			.anchor(view!!.findViewById(ViewIds.rlAcceptSelect))
			.onItemSelected { _, _, position, _ ->
				view!!.findViewById<TextInputEditText>(ViewIds.etAcceptToken).setText(acceptedTokens[position])
				val token = Token.findBySymbolAndChain(tokenSymbols[position])
				if (token != null && position != 0) {
					val selectedWallet = NetworkWallet.walletFor(token.chain)
					view!!.findViewById<TextInputEditText>(ViewIds.edtAddress).setText(selectedWallet.address)
				} else {
					view!!.findViewById<TextInputEditText>(ViewIds.edtAddress).setText("")
				}
			}
			.build()
	}

	/**
	 * Items render their second value; selection stores only the position, which createQrCode
	 * later uses to read the key.
	 */
	private fun setupApiKeyDropDown(apiKeys: List<Pair<String, String>>) {
		apiKeyDropDown = DropDown.Builder(requireContext(), apiKeys)
			.anchor(view!!.findViewById(ViewIds.rlApiSelect))
			.setItemRenderer { item: Pair<String, String>, itemView: View ->
				(itemView as SimpleDropDown).setLabel(item.second)
			}
			.onItemSelected { _, _, position, _ ->
				view!!.findViewById<TextInputEditText>(ViewIds.etApiKeyName).setText(apiKeys[position].second)
				selectedApiKeyIndex = position
			}
			.build()
	}

	/**
	 * Removes the error markers that validateRequired may have set on the three required fields.
	 */
	fun clearErrors() {
		view!!.findViewById<TextInputEditText>(ViewIds.edtReference).error = null
		view!!.findViewById<TextInputEditText>(ViewIds.etApiKeyName).error = null
		view!!.findViewById<TextInputEditText>(ViewIds.edtAmount).error = null
	}

	/**
	 * The callers pass trimmed text, so a whitespace-only field counts as empty. A passing field
	 * has its earlier error cleared.
	 */
	private fun validateRequired(value: String, field: TextInputEditText): Boolean {
		if (TextUtils.isEmpty(value)) {
			field.error = getString(R.string.must_not_empty)
			return false
		} else {
			field.error = null
			return true
		}
	}

	/**
	 * Clears the login dialog's email and password, and shows the login view only while no pay
	 * token is stored.
	 */
	fun updateLoginVisibility() {
		parentFragmentManager.findFragmentById(ViewIds.loginDialog)!!.view!!.findViewById<TextInputEditText>(ViewIds.edtEmail).text?.clear()
		parentFragmentManager.findFragmentById(ViewIds.loginDialog)!!.view!!.findViewById<TextInputEditText>(ViewIds.edtPassword).text?.clear()
		view!!.findViewById<View>(ViewIds.loginView).visibility = if (AppPreferences.getString("MCASH_PAY_TOKEN", "").isEmpty()) View.VISIBLE else View.GONE
	}

	/**
	 * A false success value leaves the login view visible and loads nothing. A true one hides it,
	 * fetches API keys and shows the activity's sign-out icon.
	 */
	private fun handleLoginResult(loginInfo: Pair<String, String>) {
		JalriTroRepository.login(loginInfo).subscribeIoMainResult {
			LoadingDialog.dismiss(requireContext())
			it.exceptionOrNull()?.let { ex ->
				ex.showError(childFragmentManager)
			}
			it.onSuccess { success ->
				if (success) {
					view!!.findViewById<View>(ViewIds.loginView).visibility = View.GONE
					loadApiKeys()
					// The sign-out icon belongs to the hosting activity, which this cast expects
					// to be JalriTroActivity.
					show((activity as JalriTroActivity).findViewById(ViewIds.imvSignOut))
				}
			}
		}
	}

	/**
	 * Returns to the input panel with empty fields. selectedApiKeyIndex is kept, but the key name
	 * is cleared, so validation requires picking a key again.
	 */
	fun clearForm() {
		view!!.findViewById<TextInputEditText>(ViewIds.edtReference).text?.clear()
		view!!.findViewById<TextInputEditText>(ViewIds.edtDescription).text?.clear()
		view!!.findViewById<TextInputEditText>(ViewIds.etApiKeyName).text?.clear()
		view!!.findViewById<TextInputEditText>(ViewIds.edtAmount).text?.clear()
		view!!.findViewById<TextInputEditText>(ViewIds.edtOrderInfo).text?.clear()
		view!!.findViewById<TextInputEditText>(ViewIds.etAcceptToken).text?.clear()
		view!!.findViewById<TextInputEditText>(ViewIds.edtAddress).text?.clear()

		show(view!!.findViewById(ViewIds.rl_formInput))
		hide(view!!.findViewById(ViewIds.rl_generator_info))
	}

	/**
	 * Inserts a new MediaStore image entry, writes the bitmap as a JPEG at quality 100, then
	 * offers the content URI through a share chooser. A failed insert, a null stream or an
	 * exception ends the method without sharing.
	 */
	private fun shareQrImage() {
		val values = ContentValues()
		values.put(MediaStore.Images.Media.TITLE, "QR Code Image")
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
		val uri = requireContext().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
		try {
			val outputStream = requireContext().contentResolver.openOutputStream(uri) ?: return
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
			outputStream.close()
		} catch (e: java.lang.Exception) {
			System.err.println(e.toString())
			return
		}

		val shareIntent = Intent(Intent.ACTION_SEND)
		shareIntent.type = "image/jpeg"
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
		startActivity(Intent.createChooser(shareIntent, "Share Image"))
	}

	companion object {
		/**
		 * Returns a new fragment with no arguments.
		 */
		fun newInstance(): Fragment {
			return QrGeneratorFragment()
		}
	}
}
