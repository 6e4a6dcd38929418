/*
 * Collects an exchange's API key, secret and, for some exchanges, a passphrase, and turns them
 * into a portfolio. The exchange arrives as an enum ordinal in the launching intent and can be
 * changed from a drop-down; each change re-runs the passphrase, checkbox-label and
 * checkbox-enablement updates. Submitting first looks for a stored portfolio with the same
 * credentials and only updates its name and trading flag. Otherwise it builds a new Portfolio,
 * loads it off the main thread and persists it only if loading succeeds. Both paths close the
 * screen and post the portfolio on the EventBus, and a QR scan can prefill the fields.
 */
package com.fenbefen.wallet.screen.portfolio

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import app.approve.LoadingDialog
import app.config.DeviceSecurity as AppConstants
import app.config.AppFlags
import app.config.Exchange
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import app.extensions.update
import app.midas.api.subscribeIoMainResult
import app.setup.ViewIds
import com.google.android.gms.ads.AdView
import com.google.android.material.checkbox.MaterialCheckBox
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import org.greenrobot.eventbus.EventBus
import wallet.model.Portfolio

class AddPortfolioActivity : BackButtonActivity() {

    /**
     * Both layouts must contain every ViewIds view looked up below, because the same findViewById
     * calls run for either one.
     */
    override fun getLayoutId() = if (AppFlags.isProUser()) {
        R.layout.activity_add_portfolio_pro
    } else {
        R.layout.activity_add_portfolio
    }

    /**
     * Only centralized exchanges are offered, and drop-down positions index straight into this
     * list.
     */
    private val availableExchanges = Exchange.values().filter { it.isCentralized() }
    /**
     * Stays null until setupDropDown runs in initViews; handleDropDownClick asserts it is
     * non-null.
     */
    private var dropDown: DropDown<Exchange>? = null
    private lateinit var portfolioType: Exchange

    override fun initViews() {
        // A missing extra gives -1, which becomes null, and the !! then throws, so the screen must
        // be opened through Launcher.start. For example, start(ctx) stores Binance's ordinal.
        portfolioType = intent.getIntExtra(Exchange::class.java.name, -1)
            .takeIf { it != -1 }
            ?.let { Exchange.values()[it] }!!
        findViewById<AppCompatEditText>(ViewIds.edtSecretKey).setOnEditorActionListener(this::handleEditorAction)
        setupDropDown()
        findViewById<LinearLayout>(ViewIds.llScanQr).setOnClickListener(this::handleScanClick)
        findViewById<LinearLayout>(ViewIds.llExchange).setOnClickListener(this::handleDropDownClick)
        findViewById<Button>(ViewIds.btnAdd).setOnClickListener(this::handleSubmitClick)
        // These updates run after portfolioType is assigned, because each of them reads it.
        updatePassphraseVisibility()
        findViewById<TextView>(ViewIds.tvExchange).setText(portfolioType.name)
        // The initial check comes from the companion flag and is true only when start received an
        // explicit exchange. updateEnableCheckbox then clears it for a non-centralized exchange.
        findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).isChecked = enableByDefault
        updateEnableCheckbox(portfolioType)
        updateEnableText()

        loadAd(findViewById<AdView>(ViewIds.adView))


        // For pro users, API 23 tints the default checkbox button, while other versions swap in
        // the pro drawable.
        if (AppFlags.isProUser()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                findViewById<MaterialCheckBox>(ViewIds.cbOption).buttonTintList =
                    ColorStateList.valueOf(getThemeColor(R.attr.color_primary))
                findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).buttonTintList =
                    ColorStateList.valueOf(getThemeColor(R.attr.color_primary))
            } else {
                findViewById<MaterialCheckBox>(ViewIds.cbOption).buttonDrawable =
                    getDrawable(R.drawable.bg_checkbox_pro)
                findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).buttonDrawable =
                    getDrawable(R.drawable.bg_checkbox_pro)
            }
        }
    }

    private fun submit() {
        val portfolioName = findViewById<AppCompatEditText>(ViewIds.edtName).text!!.trim().toString()
        val apiKey = findViewById<AppCompatEditText>(ViewIds.edtApiKey).text!!.trim().toString()
        val secret = findViewById<AppCompatEditText>(ViewIds.edtSecretKey).text!!.trim().toString()
        // The passphrase field is read only when the exchange needs one; otherwise an empty string
        // is stored.
        val passphrase = if (isPassphraseRequired()) {
            findViewById<AppCompatEditText>(ViewIds.edtPassphrase).text!!.trim().toString()
        } else {
            ""
        }

        // Only the key, the secret and the passphrase are checked, so an empty name is accepted.
        if (apiKey.isNotEmpty() && secret.isNotEmpty() && isPassphraseValid(passphrase)) {
            // Matching credentials update the existing portfolio, so no duplicate entry is
            // created.
            var portfolio = Portfolio.findByCredentials(portfolioType, apiKey, secret)

            if (portfolio != null) {
                portfolio.update(PortfolioUpdater(portfolioName, this@AddPortfolioActivity))
                onBackPressed()
                EventBus.getDefault().post(portfolio)
            } else {
                // The dialog is shown before branching, and each branch below dismisses it.
                LoadingDialog.obtain(this).show()
                portfolio = Portfolio(
                    portfolioName,
                    portfolioType.name,
                    apiKey, secret,
                    findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).isChecked,
                    passphrase
                )
                // Only the Exchange category is loaded and persisted; for any other category the
                // dialog is just dismissed and the screen stays open.
                when (portfolioType.category) {
                    Exchange.ExchangeCategory.Exchange -> {
                        // The load result comes back on the main thread. persist runs only on
                        // success, so credentials that fail to load are never stored, and a
                        // failure shows an error while the form stays open.
                        portfolio
                            .loadPortfolio()
                            .subscribeIoMainResult { result ->
                                LoadingDialog.obtain(this).dismiss()
                                result.onSuccess {

                                    portfolio.persist()
                                    onBackPressed()
                                    EventBus.getDefault().post(portfolio)
                                }
                                result.onFailure {
                                    it.showError(supportFragmentManager)
                                }
                            }
                    }
                    else -> {
                        LoadingDialog.obtain(this).dismiss()
                    }
                }

            }

        } else {
            // Reached when the key or the secret is blank, or when a required passphrase is blank.
            findViewById<TextView>(ViewIds.tvError).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tvError).text = getString(R.string.invalid_api_key)
        }
    }

    /**
     * A non-centralized exchange gets a disabled, unchecked, half-transparent checkbox. Since the
     * drop-down lists only centralized exchanges, only the exchange from the intent can reach the
     * else branch.
     */
    private fun updateEnableCheckbox(exchange: Exchange) {
        findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).isEnabled = exchange.isCentralized()
        if (exchange.isCentralized()) {
            findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).alpha = 1f
        } else {
            findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).isChecked = false
            findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).alpha = 0.5f
        }
    }

    /**
     * Okex and Kucoin are the only exchanges that ask for a passphrase.
     */
    private fun isPassphraseRequired(): Boolean {
        return when (portfolioType) {
            Exchange.Okex -> true
            Exchange.Kucoin -> true
            else ->
                false
        }
    }

    /**
     * The Done action on the secret field submits the same way the button does; returning true
     * consumes the action.
     */
    private fun handleEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit()
            return true
        } else {
            return false
        }
    }


    /**
     * The request code 111 must match the check in onActivityResult.
     */
    private fun handleScanClick(view: View) = ScanQrCodeActivity.startScanForResult(this, 111)

    private fun handleDropDownClick(view: View) {
        dropDown!!.show()
    }

    private fun handleSubmitClick(view: View) {
        submit()
    }

    private fun setupDropDown() {
        val layoutRes = if (AppFlags.isProUser()) {
            R.layout.dropdown_image_pro
        } else {
            R.layout.dropdown_image
        }
        dropDown = DropDown.Builder(this, availableExchanges)
            .anchor(findViewById(ViewIds.tvExchange))
            .itemLayout(layoutRes, DropDownItemBinder)
            .matcher(DropDownNameMatcher)
            .onItemSelected { parent, _, position, _ ->
                portfolioType = availableExchanges[position]
                // portfolioType is replaced before these calls run, so they see the newly selected
                // exchange.
                findViewById<TextView>(ViewIds.tvExchange).text = availableExchanges[position].name
                updatePassphraseVisibility()
                updateEnableText()
                updateEnableCheckbox(portfolioType)
            }
            .build()
    }

    /**
     * Returns true when no passphrase is needed; otherwise the passphrase must be non-empty. For
     * example, Kucoin with "" gives false.
     */
    private fun isPassphraseValid(passphrase: String): Boolean {
        return !isPassphraseRequired() || isPassphraseRequired() && passphrase.isNotEmpty()
    }

    private fun updatePassphraseVisibility() {
        if (isPassphraseRequired()) {
            findViewById<LinearLayout>(ViewIds.llPassphrase).show()
        } else {
            // Clearing the field on hide keeps stale text from an earlier passphrase exchange from
            // lingering in the form.
            findViewById<AppCompatEditText>(ViewIds.edtPassphrase).setText("")
            findViewById<LinearLayout>(ViewIds.llPassphrase).hide()
        }
    }

    /**
     * VinexLending gets the lending label, and every other exchange gets the trading label.
     */
    fun updateEnableText() {
        if (portfolioType == Exchange.VinexLending) {
            findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).text = getString(R.string.enable_lending)
        } else {
            findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).text = getString(R.string.enable_trading)
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans and results for other request codes are ignored.
        if (resultCode != RESULT_OK || requestCode != 111) return
        // Both the result intent and its extra are asserted non-null.
        val sendData = data!!.getStringExtra(AppConstants.ExportAction.SEND_DATA.toString())!!

        // Fill the form with the credentials read from the scanned QR code
        portfolioType.parseCredentials(sendData) { apiKey, secret, comment ->
            if (comment.isNotEmpty()) {
                findViewById<AppCompatEditText>(ViewIds.edtName).setText(comment)
            }
            // Empty parsed values leave whatever the user already typed untouched.
            if (apiKey.isNotEmpty()) {
                findViewById<AppCompatEditText>(ViewIds.edtApiKey).setText(apiKey)
            }
            if (secret.isNotEmpty()) {
                findViewById<AppCompatEditText>(ViewIds.edtSecretKey).setText(secret)
            }
        }
    }

    companion object Launcher {

        /**
         * This flag lives in the companion, so it is shared across instances and reflects the most
         * recent start call.
         */
        private var enableByDefault = false

        /**
         * With no exchange given, Binance is preselected and the trading checkbox starts
         * unchecked.
         */
        fun start(context: Context, exchange: Exchange? = null) {
            enableByDefault = exchange != null
            val intent = Intent(context, AddPortfolioActivity::class.java)
            intent.putExtra(Exchange::class.java.name, (exchange ?: Exchange.Binance).ordinal)
            context.startActivity(intent)
        }
    }
}
