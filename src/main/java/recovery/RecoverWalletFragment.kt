package recovery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.approve.LoadingDialog
import app.config.CoinType
import app.midas.api.subscribeIoMainResult
import app.settings.AppPreferences
import app.settings.ToastHelper
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.pin.InputPinActivity
import io.reactivex.Single
import livedata.AppEventHub

/**
 * One tab of RecoverWalletActivity. Watch-only: import an address of the activity's network.
 * Otherwise: import a seed phrase or a private key. In PIN recovery (the activity's "pin_recover"
 * extra) the seed phrase must belong to a wallet already stored; a new PIN is then set and the
 * activity returns RESULT_OK.
 */
class RecoverWalletFragment : BaseFragment() {

    private val watchOnly: Boolean by lazy { arguments?.getBoolean(ARG_WATCH_ONLY) ?: false }

    private val isPinRecover: Boolean
        get() = requireActivity().intent.getBooleanExtra("pin_recover", false)

    private val network: CoinType by lazy {
        val ordinal = requireActivity().intent.getIntExtra(CoinType::class.java.name, CoinType.ETH.ordinal)
        CoinType.values()[ordinal]
    }

    override fun getLayoutId(): Int = R.layout.fragment_recover_wallet

    override fun onContextReady(context: Context) {
        val view = requireView()
        view.findViewById<TextView>(ViewIds.tvRecoverHint).setText(
            when {
                watchOnly -> R.string.txt_recover_hint_address
                isPinRecover -> R.string.txt_recover_hint_pin
                else -> R.string.txt_recover_hint_wallet
            }
        )
        view.findViewById<Button>(ViewIds.btnRecover).setOnClickListener { recover() }
    }

    private fun recover() {
        val input = requireView().findViewById<EditText>(ViewIds.edtRecoverInput)
        // Words are joined by single spaces, as the wallets derive them.
        val text = input.text.toString().trim().split(Regex("\\s+")).joinToString(" ")
        val wallet = network.getNetworkParams()
        val isMnemonic = text.split(" ").size >= 12
        val source: Single<WalletInfo> = when {
            text.isEmpty() -> return showError(input, R.string.must_not_empty)
            watchOnly -> if (wallet.isValidAddress(text)) wallet.importAddress(text)
                else return showError(input, R.string.txt_recover_invalid_address)
            // Deferred: the wallet derives the key before it returns, and a bad phrase throws.
            isMnemonic -> Single.defer { wallet.importMnemonic(text.lowercase()) }
            isPinRecover -> return showError(input, R.string.txt_recover_invalid_seed)
            wallet.isValidPrivateKey(text) -> wallet.importPrivateKey(text)
            else -> return showError(input, R.string.txt_recover_invalid_seed)
        }
        input.error = null
        LoadingDialog.obtain(requireContext()).show()
        source.subscribeIoMainResult { result ->
            LoadingDialog.dismiss(requireContext())
            val imported = result.getOrNull()
            when {
                imported == null -> {
                    result.exceptionOrNull()?.printStackTrace()
                    showError(input, R.string.txt_recover_invalid_seed)
                }
                isPinRecover -> verifyOwnedWallet(imported, input)
                else -> saveWallet(imported)
            }
        }
    }

    private fun showError(input: EditText, message: Int) {
        input.error = getString(message)
        input.requestFocus()
    }

    private fun saveWallet(wallet: WalletInfo) {
        wallet.persist()
        AppEventHub.getLiveData().value = true
        ToastHelper.showMessage(getString(R.string.txt_success))
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    /**
     * Only the owner of a stored wallet may reset the PIN: the phrase must give the address of
     * one of the stored wallets. The new PIN is asked in cover mode, which cannot be dismissed.
     */
    private fun verifyOwnedWallet(wallet: WalletInfo, input: EditText) {
        val owned = WalletInfo.findAllWallets().any { it.address.equals(wallet.address, ignoreCase = true) }
        if (!owned) {
            showError(input, R.string.txt_recover_not_owned)
            return
        }
        val intent = Intent(requireContext(), InputPinActivity::class.java)
        intent.putExtra("pin_cover", true)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_NEW_PIN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_NEW_PIN && resultCode == Activity.RESULT_OK) {
            // The lock-out ends with the new PIN.
            AppPreferences.putInt("pin_block_count", 0)
            AppPreferences.putLong("pin_block_time", System.currentTimeMillis())
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    companion object {
        private const val ARG_WATCH_ONLY = "watch_only"
        private const val REQUEST_NEW_PIN = 275

        fun createWatchOnly(watchOnly: Boolean): RecoverWalletFragment =
            RecoverWalletFragment().apply {
                arguments = Bundle().apply { putBoolean(ARG_WATCH_ONLY, watchOnly) }
            }
    }
}
