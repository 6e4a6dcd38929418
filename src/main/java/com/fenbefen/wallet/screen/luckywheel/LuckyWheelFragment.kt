/*
 * Runs a prize-wheel screen. It loads the prize list, spin price and bonus, and the current user
 * from LuckyApi, then keeps the spin, free-spin and claim buttons matched to the user's remaining
 * spins. Spinning, buying spins with a confirmed MCASH transfer, reCAPTCHA-gated free spins and
 * rewarded-ad claims each go through LuckyApi or the wallet. Each of these then either refetches
 * `user` or adjusts it locally, and updateButtons reads that state. setupViews must run before
 * loadPrizes, because the prize callback writes to both lateinit adapters. The rewardedAd field
 * holds at most one loaded ad: showRewardedAd consumes it and loadRewardedAd refills it.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chain2.ChainConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.safetynet.SafetyNet
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.lucky.LuckyHistory
import com.fenbefen.wallet.model.lucky.LuckyObjResponse
import com.fenbefen.wallet.model.lucky.LuckyPrize
import com.fenbefen.wallet.model.lucky.LuckyUser
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import app.config.AppFlags
import app.approve.AlertDialogFragment
import app.approve.ConfirmCallback
import app.approve.DialogType
import app.approve.SignConfirmDialog
import app.extensions.getHexColor
import app.extensions.getIntOrDefault
import app.extensions.getJsonObjectOrNull
import app.extensions.getStringOrDefault
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.logError
import app.extensions.navigateSlide
import app.extensions.optBigDecimal
import app.extensions.showError
import app.extensions.showMessageDialog
import app.approve.LoadingDialog
import app.luckywheel.LuckyInviteDialog
import app.luckywheel.LuckyNoPrizeDialog
import app.luckywheel.LuckyPrizeAdapter
import app.luckywheel.LuckyPrizeDialog
import midas.network.ChainCode
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithCallback
import app.settings.AppPreferences
import app.settings.DeviceInfo
import app.settings.ToastHelper
import app.settings.TooltipFactory
import app.setup.ViewIds
import app.wallet.McashWallet
import com.fenbefen.wallet.model.lucky.LuckyClaimStatus
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

/**
 * Fragment that handles every button click itself through View.OnClickListener. onClick matches
 * the clicked view against each id in turn.
 */
class LuckyWheelFragment : LuckyWheelBaseFragment(), View.OnClickListener {
    /**
     * Vertical prize list, created in setupViews. Its listItems is what spin() checks for prizes
     * that are still available, so spin() depends on setupViews having run.
     */
    lateinit var adapter: LuckyPrizeAdapter
    /**
     * Horizontal prize list, created only inside the context block of setupViews. loadPrizes fills
     * it with the same list as adapter.
     */
    lateinit var adapterHorizontal: LuckyPrizeAdapter
    /**
     * Null until refreshUser receives a user. Most actions return early while it is null, and
     * spin() changes its counts locally without a refetch.
     */
    var user: LuckyUser? = null
    /**
     * The one loaded ad. It is null while loading, after a failed load and right after the ad is
     * shown.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Matched in onActivityResult. A result with this code and RESULT_OK refetches the user.
     */
    private val requestCode = 100
    /**
     * Both stay 1 until loadSpinConfig succeeds. openInvite hands them to the view model, and
     * showInviteDialog passes price to LuckyInviteDialog.
     */
    private var price: Int = 1
    private var bonus: Int = 1
    private var token = ChainConfig.chainServices.getChainService(ChainCode.MCASH).getChain()

    /**
     * The pro layout also gets its own checkbox styling in setupAutoOpenCheckbox.
     */
    override fun getLayoutId(): Int = when (AppFlags.isProUser()) {
        true -> R.layout.fragment_luckywheel_pro
        else -> R.layout.fragment_luckywheel
    }

    override fun initViews() {
        // A loading dialog covers the first loads. loadPrizes and the other request callbacks
        // close it through LoadingDialog.dismiss.
        context?.let { login ->
            LoadingDialog.obtain(login).show()
        }
        view?.findViewById<View>(ViewIds.progressView)?.visibility = View.VISIBLE

        // Only non-pro users with the dark theme get the wheel background on the scroll view.
        if (!AppFlags.isProUser() && AppFlags.isDarkThemeSelected()) {
            requireView().findViewById<NestedScrollView>(ViewIds.scrollView).setBackgroundResource(R.drawable.bg_luckywheel)
        }

        // The adapters must exist before loadPrizes, whose callback calls setItems on both.
        setupViews()
        loadPrizes()
        loadSpinConfig()
        // The two claim buttons start disabled here and are enabled only once an ad has loaded.
        loadRewardedAd()
        setupAutoOpenCheckbox()

        // Every listener is this fragment, so all routing happens in onClick.
        requireView().findViewById<ImageView>(ViewIds.btnClose).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnPrizeList).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnRules).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnRules).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnSpin).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnFreeSpin).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnInvite).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnHistory).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnClaim0).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnClaim1).setOnClickListener(this)

        loadAd(requireView().findViewById<AdView>(ViewIds.adContainer))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For example, a result with code 100 and RESULT_OK refetches the user so the spin counts
        // are current; any other result is ignored.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            refreshUser()
        }
    }

    override fun onResume() {
        super.onResume()
        // initViews never calls refreshUser, so this is the first user fetch. It also brings in
        // spins gained while the screen was paused.
        refreshUser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            // This runs before the view exists. Its warning dialog is therefore deferred with
            // launchWhenResumed.
            checkPrizeClaim()
            System.loadLibrary("native-lib")
        } catch (e:Exception){
            e.printStackTrace()

            throw e
        }
    }

    override fun onClick(view: View?) {
        // Each branch looks up the view again and compares it. If the fragment has no view, no
        // branch matches.
        if (view == this.view?.findViewById<View>(ViewIds.btnClose)) {
            finish()
        } else if (view == this.view?.findViewById<View>(ViewIds.btnPrizeList)) {
            findNavController().navigateSlide(R.id.action_dailySpinHomeFragment_to_dailySpinListPrizeFragment)
        } else if (view == this.view?.findViewById<View>(ViewIds.btnRules)) {
            findNavController().navigateSlide(R.id.action_dailySpinHomeFragment_to_dailySpinRuleFragment)
        } else if (view == this.view?.findViewById<View>(ViewIds.btnSpin)) {
            // Spin clicks do nothing until the user has loaded.
            val user = this.user ?: return

            // With zero or fewer spins the button shows the invite text, so the buy or invite
            // dialog opens instead of a spin.
            if (user.getTotalSpin() <= 0) {
                showInviteDialog()
            } else {
                spin()
            }
        } else if (view == this.view?.findViewById<View>(ViewIds.btnClaim0)) {
            // The string "0" or "1" becomes the custom data of the server-side verification
            // options for the ad.
            showRewardedAd("0")
        } else if (view == this.view?.findViewById<View>(ViewIds.btnClaim1)) {
            showRewardedAd("1")
        } else if (view == this.view?.findViewById<View>(ViewIds.btnFreeSpin)) {
            // A free spin is claimed only after a reCAPTCHA token is obtained.
            verifyRecaptcha()
        } else if (view == this.view?.findViewById<View>(ViewIds.btnInvite)) {
            openInvite()
        } else if (view == this.view?.findViewById<View>(ViewIds.btnHistory)) {
            findNavController().navigateSlide(R.id.action_dailySpinHomeFragment_to_dailySpinHistoryFragment)
        }
    }

    /**
     * A success with null data calls redeemInviteCode, which calls refreshUser again when it
     * succeeds. A success with data stores the user and redraws the buttons.
     */
    fun refreshUser() {
        LuckyApi.getLuckyUser()
            .subscribeIoMainResult { res ->
                if (res.isSuccess) {
                    // The result is cast to LuckyObjResponse, and its data is cast to a nullable
                    // LuckyUser.
                    val u = (res.getOrNull() as LuckyObjResponse<*>).data as LuckyUser?

                    if (u == null) {
                        redeemInviteCode()
                    } else {
                        user = u
                        updateButtons()
                    }
                }

                // Any failure shows the error, and the screen closes when the error is dismissed.
                res.exceptionOrNull()?.let { error ->
                    error.showError(childFragmentManager) {
                        finish()
                    }
                }
            }
    }

    // Warns about prizes that are still waiting to be claimed
    private fun checkPrizeClaim() {
        // Each returned pair with a non-empty second value is claimed at once, and that result is
        // ignored. Any pair with an empty second value sets hasUnsent. For example, [("A","x"),
        // ("B","")] claims A and then checks the history.
        LuckyApi.getAutoClaimAddresses()
            .subscribeIoMainResult { res ->
                if (res.isSuccess) {
                    val pendingPrizes = res.getOrNull() as List<Pair<String, String>>

                    if (pendingPrizes.isNotEmpty()) {
                        var hasUnsent = false

                        for ((key, value) in pendingPrizes) {
                            if (value.isNotEmpty()) {
                                LuckyApi.claimPrizeByChain(key, value)
                                    .subscribeIoMainResult { }
                            } else {
                                hasUnsent = true
                            }
                        }

                        if (hasUnsent) {
                            // The history is fetched only when at least one pair had an empty
                            // second value.
                            LuckyApi.getHistory(1, 1)
                                .subscribeIoMainResult { historyRes ->
                                    if (historyRes.isSuccess) {
                                        val histories = historyRes.getOrNull() as List<LuckyHistory>

                                        // Only the entries returned by getHistory(1, 1) are
                                        // checked; any still to claim brings up the warning.
                                        if (histories.any { it.status == LuckyClaimStatus.CLAIM.status }) {
                                            // The dialog waits until the fragment is resumed,
                                            // since this chain starts in onCreate.
                                            lifecycleScope.launchWhenResumed {
                                                AlertDialogFragment.Builder(childFragmentManager)
                                                    .setType(DialogType.WARNING)
                                                    .setTitle(getString(R.string.luckywheel_prize_not_claim))
                                                    .addButton(getString(R.string.claim_all)) {
                                                        // "Claim all" leads to the prize list screen.
                                                        findNavController().navigateSlide(R.id.action_dailySpinHomeFragment_to_dailySpinListPrizeFragment)
                                                    }
                                                    .setMessage(getString(R.string.luckywheel_prize_not_claim_content))
                                                    .build()
                                            }
                                        }
                                    }
                                }
                        }
                    }
                }
            }
    }

    private fun shareWinningPrize(name: String) {
        // Sharing needs the user's invite code. With no user or no code, nothing happens.
        val code = user?.getInviteCode() ?: return

        LuckyApi.createInviteLink(code)
            .subscribeIoMain()
            .subscribeWithCallback { link, error ->
                if (error != null) {
                    error.logError()
                }

                link?.let {
                    // The message joins the prize name, the link, fixed hashtags and the last 8
                    // characters of the device id. takeLast returns the whole id if it is shorter
                    // than 8.
                    val message = getString(R.string.share_prize_luckywheel, name, link, "#freecrypto #cryptocurrency #examplewallet #luckywheel " + DeviceInfo.getDeviceId().takeLast(8))
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message)
                    // The text is offered through the system share chooser.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.invite_luckywheel)))
                }
            }
    }

    /**
     * Shown when is_prize is 0.
     */
    private fun showNoPrizeDialog() {
        context?.let {
            LuckyNoPrizeDialog.create(it)
                .show()
        }
    }

    /**
     * Dialog actions: 0 opens the prize list, 1 shares using the prize title, and 2 spins again.
     * Other values are ignored. The remaining spin count is passed, or 0 with no user.
     */
    private fun showPrizeDialog(name: String, title: String, imageUrl: String) {
        context?.let {
            LuckyPrizeDialog.create(it, name, title, imageUrl, user?.getTotalSpin() ?: 0) { action ->
                    when (action) {
                        0 -> findNavController().navigateSlide(R.id.action_dailySpinHomeFragment_to_dailySpinListPrizeFragment)
                        1 -> shareWinningPrize(title)
                        2 -> spin()
                    }
                }
                .show()
        }
    }

    private fun showRewardedAd(adUnitId: String) {
        // With no loaded ad, the claim click does nothing.
        val rewardedAd = this.rewardedAd ?: return

        // The claim choice is sent as custom data and the device id as the user id, so they arrive
        // with the ad's server-side verification.
        rewardedAd.setServerSideVerificationOptions(
            ServerSideVerificationOptions.Builder()
                .setCustomData(adUnitId)
                .setUserId(DeviceInfo.getDeviceId())
                .build()
        )
        // A shown ad cannot be shown again, so it is dropped and the next one is loaded at once,
        // which turns the claim buttons off again until it is ready.
        this.rewardedAd = null
        // The earned-reward listener is empty, so the client itself changes nothing when the
        // reward is earned.
        rewardedAd.show(requireActivity(), OnUserEarnedRewardListener { })
        loadRewardedAd()
    }

    private fun openInvite() {
        // The shared view model carries bonus, price and user to the invite screen before
        // navigation.
        viewModel.bonus = bonus
        viewModel.price = price
        viewModel.user = user
        findNavController().navigateSlide(R.id.action_dailySpinHomeFragment_to_dailySpinInviteFragment)
    }

    private fun spin() {
        val prizes = adapter.listItems

        // A null remain counts as available and only 0 is excluded. For example, remains [0, 0,
        // null] leave one prize available, while [0, 0] shows the out-of-gift warning and sends no
        // request.
        val prizesAvailable = prizes.filter { it.remain == null || it.remain != 0 }

        if (prizesAvailable.isEmpty()) {
            AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.WARNING)
                .setMessage(getString(R.string.luckywheel_out_of_gift))
                .build()

            return
        }

        context?.let { login ->
            LoadingDialog.obtain(login).show()
        }

        // The result is held back 3000 ms before the callback runs, with the loading dialog still
        // open.
        LuckyApi.spinLucky()
            .delay(3000, TimeUnit.MILLISECONDS)
            .subscribeIoMainResult { res ->
                if (res.isSuccess) {
                    val response: JsonObject = res.getOrNull() as JsonObject
                    val responseCode = response.getIntOrDefault("response_code")

                    // Any response_code other than 200 shows the data string as a toast. The
                    // loading dialog is still dismissed below.
                    if (responseCode != 200) {
                        ToastHelper.showMessage(response.getStringOrDefault("data"))
                    } else {
                        val data = response.getJsonObjectOrNull("data")!!
                        var isPrize = data.getIntOrDefault("is_prize")

                        // is_prize 0 or 1 uses one spin locally: totalSpin drops by one and the
                        // double-prize flag is cleared before updateButtons. That order stops
                        // updateButtons from starting another spin. An is_prize of -1 uses no
                        // spin.
                        if (isPrize >= 0) {
                            this.user?.let {
                                it.setTotalSpin(it.getTotalSpin() - 1)
                                it.setDoublePrize(false)
                                updateButtons()
                            }
                        }

                        // -1 shows the server's description as a warning, 1 shows the prize dialog
                        // and 0 shows the no-prize dialog. Any other value shows nothing.
                        when (isPrize) {
                            -1 -> AlertDialogFragment.Builder(childFragmentManager)
                                .setType(DialogType.WARNING)
                                .setMessage(data.getStringOrDefault("description"))
                                .build()
                            1 -> showPrizeDialog(data.getStringOrDefault("name"), data.getStringOrDefault("title"), data.getStringOrDefault("image_url"))
                            0 -> showNoPrizeDialog()
                        }

                        // Prizes are reloaded so that remain counts reflect this spin.
                        loadPrizes()
                    }

                    context?.let { login -> LoadingDialog.dismiss(login) }
                }

                // On failure the error is shown and the loading dialog is closed.
                res.exceptionOrNull()?.let { error ->
                    error.showError(childFragmentManager)
                    context?.let { login ->
                        LoadingDialog.dismiss(login)
                    }
                }
            }
    }

    private fun updateButtons() {
        // Request callbacks can arrive after the fragment is detached, and requireView would throw
        // then.
        if (!isAdded) {
            return
        }

        val user = this.user ?: return

        val spinButton = requireView().findViewById<Button>(ViewIds.btnSpin)

        // Zero or fewer spins show the invite text. For example, 3 spins show the spin text
        // formatted with 3.
        val spinButtonText = if (user.getTotalSpin() <= 0) {
            getString(R.string.btn_invite_luckywheel)
        } else
            getString(R.string.btn_spin_luckywheel, user.getTotalSpin())

        spinButton.text = spinButtonText

        val freeButton = requireView().findViewById<Button>(ViewIds.btnFreeSpin)
        var freeButtonText = getString(R.string.btn_invite_get_free_spin)

        // The count is added only above 1. For example, 3 free spins show "(3)", 1 shows no
        // suffix, and 0 hides the button below.
        if (user.getFreeSpin() > 1) {
            freeButtonText += " (${user.getFreeSpin()})"
        }

        freeButton.text = freeButtonText
        requireView().findViewById<View>(ViewIds.btnFreeSpin).visibility = if (user.getFreeSpin() == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // With the double-prize flag set and spins left, a spin starts on its own. spin() clears
        // the flag when it succeeds, which ends the chain.
        if (user.isDoublePrize() && user.getTotalSpin() > 0) {
            spin()
        }
    }

    private fun claimPrize(tag: String) {
        context?.let { login ->
            LoadingDialog.obtain(login).show()
        }

        // The reCAPTCHA token from verifyRecaptcha is sent for checking.
        LuckyApi.verifyCaptcha(tag)
            .subscribeIoMainResult { res ->
                if (res.isSuccess) {
                    val response = res.getOrNull() as JsonObject

                    // Code 200 shows success and refetches the user so the new free-spin count
                    // appears. Any other code shows the data string as a warning. Every branch
                    // closes the loading dialog.
                    when (response.getIntOrDefault("response_code")) {
                        200 -> {
                            getString(R.string.txt_success).showMessageDialog(
                                childFragmentManager,
                                DialogType.SUCCESS,
                            )

                            context?.let { login -> LoadingDialog.dismiss(login) }

                            refreshUser()
                        }
                        else -> {
                            AlertDialogFragment.Builder(childFragmentManager)
                                .setType(DialogType.WARNING)
                                .setMessage(response.getStringOrDefault("data"))
                                .build()

                            context?.let { login -> LoadingDialog.dismiss(login) }
                        }
                    }
                }

                res.exceptionOrNull()?.let { error: Throwable ->
                    error.showError(childFragmentManager)
                    context?.let { login ->
                        LoadingDialog.dismiss(login)
                    }
                }
            }
    }

    private fun redeemInviteCode() {
        // A message containing "error" shows its data as an error dialog, and dismissing it closes
        // the screen. Otherwise refreshUser runs again to fetch the user.
        LuckyApi.postInvitedCode("")
            .subscribeIoMainResult { res ->
                if (res.isSuccess) {
                    val response = res.getOrNull() as LuckyObjResponse<*>

                    if (response.message.contains("error")) {
                        context?.let { login ->
                            LoadingDialog.dismiss(login)
                        }

                        AlertDialogFragment.Builder(childFragmentManager)
                            .setType(DialogType.ERROR)
                            .setTitle(getString(R.string.txt_error))
                            .setMessage(response.data as String?)
                            .setOnDismissListener { finish() }
                            .build()
                    } else {
                        refreshUser()
                    }
                }

                // A failure closes the loading dialog and then the screen once the error is
                // dismissed.
                res.exceptionOrNull()?.let { error: Throwable ->
                    context?.let { login ->
                        LoadingDialog.dismiss(login)
                    }

                    error.showError(childFragmentManager) { finish() }
                }
            }
    }

    private fun showBonusDialog(amount: String, wallet: String, memo: String, bonus: Int) {
        // Bonus 0 uses the plain sending title. Bonus 1 uses the bonus text with "turns" made
        // singular. Any other value, for example 2, uses the bonus text unchanged.
        val title = when (bonus) {
            0 -> resources.getString(R.string.title_sending_assets_from_your_wallet)
            1 -> resources.getString(R.string.luckywheel_get_bonus_buy_spin, bonus)
                .replace("turns", "turn")
            else -> resources.getString(R.string.luckywheel_get_bonus_buy_spin, bonus)
        }

        // The confirmation shows the amount in MCASH, the receiver and the memo. The transfer runs
        // only in onConfirm.
        SignConfirmDialog.Builder(childFragmentManager)
            .setTitle(title)
            .setAmount(amount, "MCASH")
            .setReceiver(wallet)
            .setMemo(memo)
            .setCallback(object : ConfirmCallback {
                override fun onConfirm() {
                    // If no MCASH token is found, confirming sends nothing.
                    val token = Token.findBySymbolAndChain("MCASH") ?: return
                    // The decimal amount string is converted with convertToWei into a BigInteger,
                    // and the memo goes in the extra map.
                    McashWallet
                        .sendToken(token, wallet, token.convertToWei(amount).toBigInteger(), 0.toBigInteger(), hashMapOf<String, Any>("memo" to memo))
                        .subscribeIoMainResult { res ->
                            context?.let { LoadingDialog.dismiss(it) }
                            // The string returned by sendToken is recorded together with the
                            // token, amount and receiver, also when the screen is gone.
                            if (res.isSuccess) {
                                Transaction.createOutgoing(res.getOrNull() as String, token, BigDecimal(amount), wallet)
                            }
                            // After the transfer is recorded, a detached fragment gets no dialogs.
                            if (!isAdded) return@subscribeIoMainResult

                            if (res.exceptionOrNull() !=null) {
                                res.exceptionOrNull()!!.showError(childFragmentManager)
                            }
                            if (res.isSuccess) {
                                AlertDialogFragment.Builder(childFragmentManager)
                                    .setType(DialogType.SUCCESS)
                                    .setTitle(getString(R.string.txt_success))
                                    .setMessage(getString(R.string.txt_transaction_successful))
                                    .build()
                            }
                        }
                }

                override fun onDismiss() {
                    // Closing the confirmation also closes any loading dialog.
                    context!!.let { LoadingDialog.dismiss(it) }
                }
            })
            .build()
    }

    private fun showInviteDialog() {
        val user = this.user ?: return

        // The dialog gets the user and the current price. Its result object supplies the transfer
        // details.
        LuckyInviteDialog(user, price) { data ->
            val amount = data.optBigDecimal("amount").toPlainString()
            val wallet = data.getStringOrDefault("wallet")
            val memo = data.getStringOrDefault("memo")
            val bonus = data.getIntOrDefault("bonus")

            showBonusDialog(amount, wallet, memo, bonus)
        }.show(childFragmentManager, LuckyWheelFragment::class.java.name)
    }

    /**
     * Setters used by loadSpinConfig.
     */
    fun setPrice(price: Int) {
        this.price = price
    }

    fun setBonus(bonus: Int) {
        this.bonus = bonus
    }

    private fun loadSpinConfig() {
        // If the response has no data, both values become 1. A failed request leaves the previous
        // values.
        LuckyApi.getCostTurnSpin()
            .subscribeIoMainResult { res ->
                if (res.isSuccess) {
                    val response = res.getOrNull() as LuckyObjResponse<JsonObject>

                    setBonus(response.data?.getIntOrDefault("bonus") ?: 1)
                    setPrice(response.data?.getIntOrDefault("price") ?: 1)
                }
            }
    }

    private fun loadPrizes() {
        // Without a context nothing loads, and no loading dialog is shown.
        val context = context ?: return
        LoadingDialog.show(context)

        LuckyApi.getPrizes()
            .subscribeIoMainResult { res ->
                val login = this.context ?: return@subscribeIoMainResult
                LoadingDialog.dismiss(login)

                if (res.isSuccess) {
                    val prizes = res.getOrNull() as List<LuckyPrize>

                    // The prize container is hidden when the list is empty. Both adapters receive
                    // the same list.
                    view?.findViewById<FrameLayout>(ViewIds.prizesContainer)?.visibility = if (prizes.isEmpty()) View.GONE else View.VISIBLE
                    adapter.setItems(prizes)
                    adapterHorizontal.setItems(prizes)
                }
            }
    }

    private fun setupAutoOpenCheckbox() {
        if (AppFlags.isProUser()) {
            // Pro users get a themed checkbox. On API 23 exactly, the button is tinted; on every
            // other API level it gets a drawable.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                requireView().findViewById<CheckBox>(ViewIds.cbAutoOpen).buttonTintList =
                    ColorStateList.valueOf(requireContext().getThemeColor(R.attr.color_primary))
            } else {
                requireView().findViewById<CheckBox>(ViewIds.cbAutoOpen)
                    .setButtonDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.bg_checkbox_pro))
            }
        }

        // The checkbox defaults to checked, and each toggle is saved at once under the same key.
        requireView().findViewById<CheckBox>(ViewIds.cbAutoOpen).isChecked = AppPreferences.getBoolean("auto_opened_luckywheel", true)
        requireView().findViewById<CheckBox>(ViewIds.cbAutoOpen).setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.putBoolean("auto_opened_luckywheel", isChecked)
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.ivAutoOpenInfo).setOnClickListener {
            // The tooltip does not close on outside touches.
            TooltipFactory.createTooltipBuilder(requireContext())
                .anchorView(view?.findViewById<View>(ViewIds.ivAutoOpenInfo))
                .dismissOnOutsideTouch(false)
                .text(getString(R.string.auto_open_luckywheel))
                .build()
                .show()
        }
    }

    // Free spins are granted only after a reCAPTCHA check
    private fun verifyRecaptcha() {
        context?.let {
            // The site key comes from LuckyApi. A null or empty token is ignored, a non-empty one
            // goes to claimPrize, and failures are only logged. The listeners are tied to the
            // activity.
            SafetyNet.getClient(it)
                .verifyWithRecaptcha(LuckyApi.getRecaptchaSiteKey())
                .addOnSuccessListener(requireActivity()) { response ->
                    response.tokenResult?.takeIf { token -> token.isNotEmpty() }?.let { token ->
                        claimPrize(token)
                    }
                }
                .addOnFailureListener(requireActivity()) { e ->
                    e.logError()
                }
        }
    }

    private fun setupViews() {
        if (AppFlags.isDarkThemeSelected()) {
            // The dark theme changes only the prize background here.
            requireView().findViewById<ImageView>(ViewIds.prizeBackground).setBackgroundResource(R.drawable.bg_shape_prize_dark)
        }

        // The flag is true for the horizontal adapter and false for the vertical one.
        adapter = LuckyPrizeAdapter(false) // vertical
        // The horizontal adapter and the terms view are set up only when a context exists.
        context?.let {
            requireView().findViewById<RecyclerView>(ViewIds.prizeList).layoutManager = LinearLayoutManager(it, RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(ViewIds.prizeList).addItemDecoration(DividerItemDecoration(it, DividerItemDecoration.VERTICAL))
            requireView().findViewById<RecyclerView>(ViewIds.prizeList).adapter = adapter

            adapterHorizontal = LuckyPrizeAdapter(true)
            requireView().findViewById<RecyclerView>(ViewIds.prizeListHorizontal).layoutManager = LinearLayoutManager(it, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(ViewIds.prizeListHorizontal).adapter = adapterHorizontal

            setupTermsView()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTermsView() {
        // Theme colors are turned into hex strings. The CSS paints a gradient behind the leading
        // text and clips it to the glyphs, so the text shows the gradient.
        val colorPrimary = requireContext().getHexColor(R.attr.color_primary)
        val colorPrimaryLight = requireContext().getHexColor(R.attr.color_primary_light)
        val textColor = requireContext().getHexColor(R.attr.secondary_text_color)
        val gradientStyle = "font-weight: 900;\n\tbackground: linear-gradient(224.85deg, $colorPrimaryLight 6%, $colorPrimary 95.01%);\n\t-webkit-background-clip: text;\n\t-webkit-text-fill-color: transparent;\n"
        val html = "<div style=\"text-align:center\">\n    <span style='color:$textColor;font-size:12px'><span style='$gradientStyle'>Example Casino</span> " +
            getString(R.string.txt_multicoin_content, "<span style='text-decoration:underline'>casino.example</span>") +
            "</span>\n</div>"

        // The HTML is loaded from a string with no base URL.
        requireView().findViewById<WebView>(ViewIds.promoWebView).loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        // The screen background shows behind the text.
        requireView().findViewById<WebView>(ViewIds.promoWebView).setBackgroundColor(Color.TRANSPARENT)

        val url = "https://casino.example"
        // The listener returns true for every event, so the WebView itself gets no touches.
        // Releasing a touch opens the fixed url in WebViewActivity.
        requireView().findViewById<WebView>(ViewIds.promoWebView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                WebViewActivity.start(requireContext(), url)
            }
            true
        }
    }

    private fun loadRewardedAd() {
        // While a load is pending, the ad layout is hidden and both claim buttons are disabled, so
        // showRewardedAd cannot be reached.
        view?.findViewById<RelativeLayout>(ViewIds.adLayout)?.hide()
        view?.findViewById<Button>(ViewIds.btnClaim0)?.isEnabled = false
        view?.findViewById<Button>(ViewIds.btnClaim1)?.isEnabled = false

        RewardedAd.load(
            requireContext(),
            getString(R.string.ads_video_id),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                // After a failure, the claim buttons stay disabled and rewardedAd stays null until
                // loadRewardedAd runs again.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    view?.findViewById<RelativeLayout>(ViewIds.adLayout)?.hide()
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    // The ad layout is shown only when the user's getAdmod is above 0. With no
                    // user it is left hidden.
                    rewardedAd = ad
                    view?.findViewById<RelativeLayout>(ViewIds.adLayout)?.let { adLayout ->
                        user?.getAdmod()?.let { admod ->
                            adLayout.visibility = if (admod > 0) View.VISIBLE else View.GONE
                        }
                    }

                    view?.findViewById<Button>(ViewIds.btnClaim0)?.isEnabled = true

                    // With no user btnClaim1 stays disabled; it is enabled only while
                    // totalSpin is above 0, while btnClaim0 needs only a loaded ad.
                    val totalSpin = user?.getTotalSpin() ?: return
                    if (totalSpin > 0) {
                        view?.findViewById<Button>(ViewIds.btnClaim1)?.isEnabled = true
                    }
                }
            },
        )
    }
}
