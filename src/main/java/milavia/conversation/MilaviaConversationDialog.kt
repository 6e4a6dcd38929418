/*
 * Dialog that converts an amount of one asset type into another for the wallet. The presenter must
 * exist before loading, because loadAssets builds one placeholder token per presenter asset type.
 * It then swaps in the PEG chain balances, sorts by balance and only then calls setupViews, which
 * wires the dropdowns, the two linked amount fields, the swap, max and confirm actions. Both
 * amount listeners write the shared fromAmount, which the confirm path reads. Confirming needs a
 * non-zero EC balance, a valid amount and a PIN before convertMilavia runs.
 */
package milavia.conversation

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import app.approve.AlertDialogFragment
import app.approve.BaseDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.approve.PinDialog
import app.config.AppFlags
import app.config.CoinType
import app.extensions.addFocusAwareChangeListener
import app.extensions.rxSingle
import app.extensions.showError
import app.extensions.toBigDecimalOrZero
import app.extensions.toMidasToken
import app.extensions.toWalletToken
import app.midas.api.subscribeIoMainResult
import app.settings.NumberFormatter
import app.transfer2.SendMilaviaPresenter
import app.wallet.FctWallet
import app.wallet.PegWallet
import com.bumptech.glide.Glide
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.Transaction
import kotlinx.coroutines.MainScope
import midas.base.model.Token
import midas.wallet.AssetType
import wallet.blockchain.BlockchainService
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

class MilaviaConversationDialog : BaseDialogFragment() {

    /**
     * Shows at most one instance: a dialog already registered under TAG is left alone. Being
     * non-cancelable, it closes only through the close icon, a load error or a successful
     * conversion.
     */
    companion object Launcher {
        private val TAG = MilaviaConversationDialog::class.java.name

        fun show(fragmentManager: FragmentManager) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val dialog = MilaviaConversationDialog()
                dialog.setCancelable(false)
                dialog.show(fragmentManager, TAG)
            }
        }
    }

    /**
     * Returned from getWidthRatio to size the dialog through BaseDialogFragment.
     */
    private val dialogWidthRatio: Float = 0.95f

    /**
     * Shared list behind both dropdowns; every selection position is an index into it, so its
     * order after sorting decides which token sits at each row.
     */
    private val assets = ArrayList<Token>()
    private var fromDropDown: DropDown<Token>? = null
    private var toDropDown: DropDown<Token>? = null
    private lateinit var fromToken: Token
    private lateinit var toToken: Token
    /**
     * Source-side amount set by either input listener and cleared to zero by resetInputs;
     * onConvertClicked and convertMilavia read it.
     */
    private var fromAmount: BigDecimal = BigDecimal.ZERO
    val wallet = PegWallet.INSTANCE
    /**
     * Kept current from FctWallet.ecBalanceLiveData; conversion is refused while it is zero.
     */
    private var ecBalance = BigInteger.ZERO

    lateinit var presenter: SendMilaviaPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.icCloseSendMilavia)
                .setOnClickListener(this::onCloseClicked)
        // Must precede loadAssets, which calls presenter.getAssetTypes.
        setupPresenter()
        loadAssets()
    }

    override fun getLayoutId(): Int {
        // The pro flag picks both this layout and the dropdown cell layout in createDropDown.
        return if (AppFlags.isProUser()) {
            R.layout.dialog_milavia_conversation_pro
        } else {
            R.layout.dialog_milavia_conversation
        }
    }

    override fun getWidthRatio(): Float {
        return dialogWidthRatio
    }

    private fun setupViews() {
        setupFromDropDown()
        setupToDropDown()

        // Needs at least two assets, or indexing throws; after the descending sort the largest
        // balance starts as source and the second largest as target.
        fromToken = assets[0]
        toToken = assets[1]

        // Runs only after both tokens are assigned, since it writes their symbols into the labels.
        resetInputs()

        // Source-to-target direction: the button is disabled first and re-enabled only after a
        // successful conversion. For example, with a balance of 10, typing 12 shows the
        // insufficient-balance message, leaves the target field unchanged and keeps fromAmount at
        // 12, so confirm also refuses.
        requireView().findViewById<EditText>(R.id.etFrom).addFocusAwareChangeListener(true) {
            requireView().findViewById<Button>(R.id.btnConfirmConversation).isEnabled = false
            fromAmount = it.text.toString().toBigDecimalOrZero()

            if (fromAmount > fromToken.amount) {
                requireView().findViewById<TextView>(R.id.tvErrorMsg).setText(R.string.txt_insufficient_balance)
                return@addFocusAwareChangeListener
            }
            try {
                // AssetType.valueOf throws when a symbol names no asset type; that and any
                // conversion error are caught and shown.
                val toAmount = presenter.convertLocally(fromAmount, AssetType.valueOf(fromToken.symbol), AssetType.valueOf(toToken.symbol))
                // The target field shows the converted amount floored to six decimals by
                // truncateAmount.
                requireView().findViewById<EditText>(R.id.edtTo).setText(String.format(truncateAmount(toAmount).toString()))
                requireView().findViewById<Button>(R.id.btnConfirmConversation).isEnabled = true
                requireView().findViewById<TextView>(R.id.tvErrorMsg).setText("")
            } catch (e: Exception) {
                showError(e, parentFragmentManager)
            }
        }

        // Target-to-source direction: the source amount is unknown until converted back, so the
        // balance check comes after conversion. On failure fromAmount keeps its previous value.
        requireView().findViewById<EditText>(R.id.edtTo).addFocusAwareChangeListener(true) {
            requireView().findViewById<Button>(R.id.btnConfirmConversation).isEnabled = false
            var toAmount = it.text.toString().toBigDecimalOrZero()
            try {
                fromAmount = presenter.convertLocally(toAmount, AssetType.valueOf(toToken.symbol), AssetType.valueOf(fromToken.symbol))

            } catch (e: Exception) {
                showError(e, parentFragmentManager)
                return@addFocusAwareChangeListener
            }

            // Here fromAmount already holds the too-large converted value, and the source field is
            // not updated.
            if (fromAmount > fromToken.amount) {
                requireView().findViewById<TextView>(R.id.tvErrorMsg).setText(R.string.txt_insufficient_balance)
                return@addFocusAwareChangeListener
            }

            // The field shows the truncated value while fromAmount keeps the untruncated converted
            // amount.
            requireView().findViewById<EditText>(R.id.etFrom).setText(String.format(truncateAmount(fromAmount).toString()))
            requireView().findViewById<Button>(R.id.btnConfirmConversation).isEnabled = true
            requireView().findViewById<TextView>(R.id.tvErrorMsg).setText("")
        }

        requireView().findViewById<ImageView>(R.id.imgSwapAssetTypes).setOnClickListener(this::swapTokens)

        requireView().findViewById<Button>(R.id.btnConfirmConversation).setOnClickListener(this::onConvertClicked)

        requireView().findViewById<TextView>(R.id.tvMax).setOnClickListener(this::onMaxClicked)


    }

    private fun setupFromDropDown() {
        // Choosing the token already selected does nothing; otherwise the new source is selected
        // and both amounts are cleared.
        fromDropDown = createDropDown(requireView().findViewById(R.id.llFrom)) {
            if (fromToken.symbol == it.symbol) {
                return@createDropDown
            }

            // Picking the other side's token swaps both sides instead
            if (it == toToken) {
                requireView().findViewById<ImageView>(R.id.imgSwapAssetTypes).performClick()
                return@createDropDown
            }

            fromToken = it
            // indexOf cannot miss here, because the item came from assets[position] in
            // createDropDown.
            selectFromToken(assets.indexOf(it))
            resetInputs()
        }
        // Selecting row 0 also assigns fromToken, as selectFromToken reads it from assets.
        selectFromToken(0)
    }

    private fun setupToDropDown() {
        toDropDown = createDropDown(requireView().findViewById(R.id.llTo)) {
            if (toToken.symbol == it.symbol) {
                return@createDropDown
            }

            if (it == fromToken) {
                requireView().findViewById<ImageView>(R.id.imgSwapAssetTypes).performClick()
                return@createDropDown
            }

            toToken = it
            selectToToken(assets.indexOf(it))
            // The amount is captured before resetInputs zeroes it, then typed back into the source
            // field. For example, 5 of A priced in B becomes 5 of A priced in the newly chosen C.
            val amount = fromAmount.toPlainString()
            resetInputs()
            // Focus moves to the source field before its text is set, the same order onMaxClicked
            // uses.
            requireView().findViewById<AppCompatEditText>(R.id.etFrom).requestFocus()
            requireView().findViewById<AppCompatEditText>(R.id.etFrom).setText(amount)
        }
        selectToToken(1)
    }

    private fun loadAssets() {
        // Placeholders carry only a display name and the enum name as symbol; balances come from
        // the chain result below.
        assets.addAll(presenter.getAssetTypes().map {
            Token().apply {
                name = it.getDisplayName()
                symbol = it.name
            }
        })

        // On failure ErrorDismissCallback closes the whole dialog, so the inputs are never wired.
        LoadingDialog.show(requireContext())
        BlockchainService.observeBalances(arrayOf(CoinType.PEG.name)).subscribeIoMainResult { result ->
            LoadingDialog.dismiss(requireContext())
            result.onFailure { error ->
                showError(error, parentFragmentManager, ErrorDismissCallback(this))
            }.onSuccess { tokens ->
                // Replace placeholder assets with the loaded balances
                tokens.forEach { token ->
                    val pos = assets.indexOfFirst { asset -> asset.symbol == token.symbol }
                    // Chain tokens with no matching symbol are skipped, and placeholders with no
                    // balance stay in place, so the list keeps exactly the presenter's asset
                    // types.
                    if (pos >= 0) {
                        assets[pos] = token.toMidasToken()
                    }
                }
                assets.sortWith(BalanceDescComparator())
                setupViews()
            }
        }
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun resetInputs() {
        // Clears both fields and fromAmount, refreshes the asset labels and disables confirm, so
        // no stale amount survives a token change.
        fromAmount = BigDecimal.ZERO
        requireView().findViewById<AppCompatEditText>(R.id.etFrom).setText("")
        requireView().findViewById<AppCompatEditText>(R.id.edtTo).setText("")
        requireView().findViewById<TextView>(R.id.tvFromAsset).text = fromToken.symbol
        requireView().findViewById<TextView>(R.id.tvToAsset).text = toToken.symbol

        requireView().findViewById<Button>(R.id.btnConfirmConversation).isEnabled = false
    }

    private fun setupPresenter() {
        // This dialog is passed as owner when observing the EC balance, and each emitted value is
        // stored in ecBalance for onConvertClicked.
        presenter = SendMilaviaPresenter(wallet.privateKey, Token(chainCode = CoinType.PEG.name, symbol = CoinType.PEG.name), null)
        FctWallet.ecBalanceLiveData.observe(this) { balance ->
            ecBalance = balance
        }
    }

    private fun swapTokens(view: View) {
        // Swaps through a temporary; the select calls then reassign both tokens from their
        // positions in assets before the amounts are cleared.
        val temp = toToken
        toToken = fromToken
        fromToken = temp

        selectFromToken(assets.indexOf(fromToken))
        selectToToken(assets.indexOf(toToken))

        resetInputs()
    }

    /**
     * Looks up views inside llFrom, so the same ids in llTo stay separate. The logo loads through
     * Glide with the memory cache skipped, and tvCost shows the balance as a plain string.
     */
    private fun selectFromToken(pos: Int) {
        fromToken = assets[pos]
        fromDropDown?.setSelectedRow(pos)
        requireView()
            .findViewById<View>(R.id.llFrom)
            .findViewById<ImageView>(R.id.imvIcon)
            .apply {
                Glide
                    .with(this@MilaviaConversationDialog)
                    .load(fromToken.logo)
                    .apply(com.bumptech.glide.request.RequestOptions.skipMemoryCacheOf(true))
                    .into(this)
            }
        requireView().findViewById<View>(R.id.llFrom).findViewById<TextView>(R.id.tvName).text =
            fromToken.name

        requireView().findViewById<View>(R.id.llFrom).findViewById<TextView>(R.id.tvCost).text =
            fromToken.amount.toPlainString()

    }

    /**
     * Mirror of selectFromToken for the target container llTo.
     */
    private fun selectToToken(pos: Int) {
        toToken = assets[pos]
        toDropDown?.setSelectedRow(pos)
        requireView()
            .findViewById<View>(R.id.llTo)
            .findViewById<ImageView>(R.id.imvIcon)
            .apply {
                Glide
                    .with(this@MilaviaConversationDialog)
                    .load(toToken.logo)
                    .apply(com.bumptech.glide.request.RequestOptions.skipMemoryCacheOf(true))
                    .into(this)
            }
        requireView().findViewById<View>(R.id.llTo).findViewById<TextView>(R.id.tvName).text =
            toToken.name

        requireView().findViewById<View>(R.id.llTo).findViewById<TextView>(R.id.tvCost).text =
            toToken.amount.toPlainString()
    }

    private fun createDropDown(dropDownView: View,
                               onSelected: (item: Token) -> Unit): DropDown<Token> {
        // The click handler maps a row position back to assets and clears the error message after
        // any selection.
        val layoutId = if (AppFlags.isProUser()) R.layout.dropdown_swap_pro else R.layout.dropdown_swap
        val dropDown = DropDown
            .Builder<Token>(requireContext(), assets)
            .setAnchorView(dropDownView)
            .setCellLayout(layoutId, SwapCellBinder)
            .setFilter(TokenNameFilter)
            .setOnItemClickListener { _, _, position, _ ->
                onSelected(assets[position])
                requireView().findViewById<TextView>(R.id.tvErrorMsg).text = ""
            }
            .build()

        // Tapping the anchor view opens its dropdown.
        dropDownView.setOnClickListener {
            dropDown.show()
        }
        return dropDown
    }

    private fun truncateAmount(amount: BigDecimal): BigDecimal {
        // Floors toward zero at six decimals, for example 1.23456789 becomes 1.234567, then passes
        // it through NumberFormatter.formatNumber with 8 and parses the text back.
        val result = amount.setScale(6, RoundingMode.FLOOR)
        return NumberFormatter.formatNumber(result, 8).toBigDecimal()
    }

    private fun convertMilavia() {
        LoadingDialog.show(requireContext())
        MainScope().rxSingle {
            // Runs on MainScope through rxSingle, and the result is delivered by
            // subscribeIoMainResult.
            val hash = presenter.convertAsset(fromAmount, AssetType.valueOf(fromToken.symbol), AssetType.valueOf(toToken.symbol))
            // The EC balance is lowered only after convertAsset returns a hash; a thrown error
            // skips it.
            FctWallet.decrementEcBalance()
            return@rxSingle Transaction.createOutgoing(hash, fromToken.toWalletToken(), fromAmount, wallet.address)
        }
            .subscribeIoMainResult { result ->
                LoadingDialog.dismiss(requireContext())
                // Errors are shown through childFragmentManager, and the dialog stays open so the
                // user can retry.
                result.onFailure {
                    showError(it, childFragmentManager)
                }.onSuccess {
                    AlertDialogFragment.Builder(parentFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setMessage(getString(R.string.txt_milavia_convert_successfully))
                        .build()
                        .let { dismiss() }
                }
            }
    }

    private fun onConvertClicked(view: View) {
        // The EC check comes first and shows a message. The amount check then returns silently,
        // since the listeners already show their errors. With a balance of 10, amounts 0 and 10.5
        // are rejected and 10 passes.
        if (ecBalance == BigInteger.ZERO) {
            requireView().findViewById<TextView>(R.id.tvErrorMsg).text = getString(R.string.error_not_enough_ec, ecBalance)
            return
        }
        if (fromAmount > fromToken.amount || fromAmount <= BigDecimal.ZERO) {
            return
        }
        PinDialog.show(requireActivity()) {
            // A false result from the PIN dialog cancels without converting.
            if (!it) {
                return@show
            }
            convertMilavia()
        }
    }

    private fun onMaxClicked(view: View) {
        requireView().findViewById<AppCompatEditText>(R.id.etFrom).requestFocus()
        // Fills the source field with the full balance; the source listener then computes the
        // target amount.
        requireView().findViewById<AppCompatEditText>(R.id.etFrom).setText(fromToken.amount.toPlainString())
    }
}
