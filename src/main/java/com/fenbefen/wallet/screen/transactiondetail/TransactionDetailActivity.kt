/*
 * Shows the details of one transaction that reaches the screen as a Parcelable Intent extra. The
 * extra is keyed by the Transaction class name: `start` writes it and the lazy `transactionLazy`
 * reads it back. `initViews` wires the back and explorer buttons and calls `populateInfo`, which
 * builds the label/value rows, fills the amount and status texts and colours them. It then sets
 * the relative time, the direction badge and the ad. The pro-user flag switches the layout and
 * chooses gradient or solid colours. Tapping a row copies its value to the clipboard.
 */
package com.fenbefen.wallet.screen.transactiondetail

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.resolveThemeAttr
import app.order.lending.TransactionFieldAdapter
import app.settings.ClipboardHelper
import app.settings.DateUtils
import app.settings.ToastHelper
import app.setup.ViewIds
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.ContactObject
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.Transaction.TxStatus
import com.fenbefen.wallet.screen.webview.WebViewActivity
import midas.base.model.Transaction.TransactionDirection
import midas.math.parseDecimal
import adapter.ItemClickListener
import app.resources.ContextDrawableLoader
import transaction.TransactionField
import util.StringUtils
import java.math.BigDecimal
import java.math.BigInteger

class TransactionDetailActivity : BaseActivity() {

    /**
     * Colours chosen in populateInfo from status and direction; applyValueColor has no explicit
     * ORANGE branch, so ORANGE lands in its else branch.
     */
    enum class ValueColor {
        ORANGE,
        RED,
        GREEN,
        GREY
    }

    private lateinit var adapter: TransactionFieldAdapter
    /**
     * Rows are only ever appended here, once per populateInfo call, and are filtered before being
     * handed to the adapter.
     */
    val infoItems = ArrayList<TransactionField>()

    /**
     * If the intent exists but lacks the extra, this throws with the extras or data string as the
     * message; if there is no intent, the activity finishes and an empty Transaction is returned
     * so the screen can still bind.
     */
    private val transactionLazy by lazy {
        intent?.let {
            it.getParcelableExtra<Transaction>(Transaction::class.java.name) ?: throw NullPointerException(
                it.extras?.toString() ?: it.dataString
            )
        } ?: run {
            finish()
            Transaction()
        }
    }

    /**
     * Every read goes through the lazy, so the first access decodes the extra and later accesses
     * reuse it.
     */
    private val transaction: Transaction get() = transactionLazy

    /**
     * Looks first for a saved contact on the transaction's chain with a case-insensitive address
     * match, then for the first profile owning a wallet on that chain with that address, else
     * returns an empty string, so a label reads "From " with a trailing space.
     */
    private fun resolveContactName(address: String): String {
        val chain = this.transaction.chain
        val contact = ContactObject.findByChain(chain)
            .firstOrNull { it.address.equals(address, ignoreCase = true) }
        if (contact != null) return contact.name
        // Fall back to the wallets of saved profiles
        val profile = Profile.getAll().firstOrNull { it.findAllWallets().any { w -> w.network == chain && w.address.equals(address, ignoreCase = true) } }
        return profile?.name ?: ""
    }

    /**
     * Sets the badge text and background for the three known directions; any other direction keeps
     * whatever the layout defines.
     */
    private fun applyDirectionStyle() {
        when (transaction.direction) {
            TransactionDirection.SMART_CONTRACT -> {
                findViewById<TextView>(ViewIds.tvType).setText(R.string.txt_smart_contract)
                findViewById<TextView>(ViewIds.tvType).background =
                    ContextDrawableLoader.getDrawable(this, R.drawable.bg_status_smart_contract)
            }

            TransactionDirection.IN -> {
                findViewById<TextView>(ViewIds.tvType).setText(R.string.txt_in)
                findViewById<TextView>(ViewIds.tvType).background = if (AppFlags.isProUser())
                    ContextDrawableLoader.getDrawable(this, R.drawable.btn_green_gradient)
                else
                    ContextDrawableLoader.getDrawable(this, R.drawable.bg_status_in)
            }

            TransactionDirection.OUT -> {
                findViewById<TextView>(ViewIds.tvType).setText(R.string.txt_out)
                findViewById<TextView>(ViewIds.tvType).background = if (AppFlags.isProUser())
                    ContextDrawableLoader.getDrawable(this, R.drawable.btn_red_gradient)
                else
                    ContextDrawableLoader.getDrawable(this, R.drawable.bg_status_out)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Rows are added in a fixed order: hash, from, to, contract (only for non-native tokens),
     * decimals, then one row per metadata key.
     */
    private fun populateInfo() {
        infoItems.add(TransactionField(getString(R.string.txt_tx_hash), transaction.txHash))

        // From with contact name
        val fromLabel = getString(R.string.txt_from) + " " + resolveContactName(transaction.from)
        infoItems.add(TransactionField(fromLabel, transaction.from))

        // To with contact name
        val toLabel = getString(R.string.txt_to) + " " + resolveContactName(transaction.to)
        infoItems.add(TransactionField(toLabel, transaction.to))

        if (!transaction.token.isChain) {
            infoItems.add(TransactionField(getString(R.string.txt_contract), transaction.token.contractAddress))
        }
        infoItems.add(TransactionField(getString(R.string.txt_decimals), transaction.token.decimals.toString()))

        // Only IN gets "+", so SMART_CONTRACT and OUT both get "-"; the sign is dropped when the
        // raw value is zero, so zero amounts show unsigned.
        val prefix = if (transaction.direction == TransactionDirection.IN) "+" else "-"
        val amountStr = transaction.amount
            .formatWithUnit(
                formatPrefix = if (transaction.value == BigInteger.ZERO) "" else prefix,
                fractionDigits = 8
            )
        // View
        findViewById<TextView>(ViewIds.tvValue).setText(amountStr)
        findViewById<TextView>(ViewIds.tvDirection).setText(getString(transaction.status.labelResId))
        findViewById<TextView>(ViewIds.tvValueTitle).setText(getString(R.string.txt_value) + " " + "(${transaction.token.symbol})")

        // Extract extra info from metadata
        transaction.metadata?.let { obj ->
            obj.keys().forEach { key ->
                infoItems.add(TransactionField(StringUtils.toLabel(key), obj.optString(key)))
            }
        }

        // The adapter is created here and nowhere else, so populateInfo must run before anything
        // touches the lateinit field.
        adapter = TransactionFieldAdapter(object : ItemClickListener<TransactionField> {
            override fun onItemClick(item: TransactionField, position: Int) {
                ClipboardHelper.copyToClipboard(item.label, item.value)
                ToastHelper.showMessage(getString(R.string.msg_copy_alert, item.label))
            }
        })
        // Color
        when (transaction.status) {
            // A failed transaction paints both status and amount red regardless of direction.
            TxStatus.FAILED -> {
                applyValueColor(ValueColor.RED, findViewById(ViewIds.tvDirection))
                applyValueColor(ValueColor.RED, findViewById(ViewIds.tvValue))
            }

            else -> {
                // The status label is green only on SUCCESS; any other non-failed status, such as
                // pending, is grey.
                applyValueColor(
                    if (transaction.status == TxStatus.SUCCESS)
                        ValueColor.GREEN
                    else
                        ValueColor.GREY,
                    findViewById(ViewIds.tvDirection)
                )

                when (transaction.direction) {
                    TransactionDirection.SMART_CONTRACT -> {
                        // The check parses the formatted amount string back to a decimal, so a
                        // contract call that moved nothing shows orange and one that moved value
                        // shows red.
                        if (amountStr.parseDecimal() == BigDecimal.ZERO) {
                            applyValueColor(ValueColor.ORANGE, findViewById(ViewIds.tvValue))
                        } else {
                            applyValueColor(ValueColor.RED, findViewById(ViewIds.tvValue))
                        }
                    }

                    TransactionDirection.IN -> {
                        applyValueColor(ValueColor.GREEN, findViewById(ViewIds.tvValue))
                    }

                    TransactionDirection.OUT -> {
                        applyValueColor(ValueColor.RED, findViewById(ViewIds.tvValue))
                    }

                    else -> {
                        // do nothing
                    }
                }
            }
        }

        findViewById<RecyclerView>(ViewIds.rvInfo).layoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(ViewIds.rvInfo).adapter = adapter
        // Rows whose value is empty or the literal "N/A" are hidden, e.g. the contract row when
        // the token has no contract address.
        adapter.setItems(infoItems.filter { it.value.isNotEmpty() && it.value != "N/A" })
    }

    /**
     * Pro users get a two-colour gradient from theme attributes, others a solid colour; the red
     * gradient runs light to dark, the reverse of green, and GREY ignores the pro flag.
     */
    private fun applyValueColor(color: ValueColor, view: TextView) {
        when (color) {
            ValueColor.GREEN -> {
                if (AppFlags.isProUser()) {
                    view.applyGradient(
                        getColor(resolveThemeAttr(this, R.attr.color_increase)),
                        getColor(resolveThemeAttr(this, R.attr.color_increase_light)),
                    )
                } else {
                    view.setTextColor(getColor(R.color.green_1))
                }
            }

            ValueColor.RED -> {
                if (AppFlags.isProUser()) {
                    view.applyGradient(
                        getColor(resolveThemeAttr(this, R.attr.color_decrease_light)),
                        getColor(resolveThemeAttr(this, R.attr.color_decrease)),
                    )
                } else {
                    view.setTextColor(getColor(R.color.red))
                }
            }

            ValueColor.GREY -> {
                view.setTextColor(getColor(resolveThemeAttr(this, R.attr.secondary_text_color)))
            }

            else -> {
                // Reached by ORANGE: a primary-colour gradient for pro users, plain yellow text
                // otherwise.
                if (AppFlags.isProUser()) {
                    view.applyGradient(
                        getColor(R.color.dark_color_primary),
                        getColor(R.color.dark_color_primary_light),
                    )
                } else {
                    view.setTextColor(getColor(R.color.yellow))
                }
            }
        }
    }

    /**
     * Both layouts must contain every id looked up through ViewIds, since findViewById is used
     * without null handling.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser())
            R.layout.activity_transaction_detail_pro
        else
            R.layout.activity_transaction_detail
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { onBackClick(it) }
        findViewById<Button>(ViewIds.btnViewDetail).setOnClickListener { onLinkClick(it) }
        // The rows and amount are filled before the time and badge; applyDirectionStyle only
        // touches tvType, so its relative order is independent.
        populateInfo()
        findViewById<TextView>(ViewIds.tvTime).text =
            DateUtils.timeAgo(transaction.time)

        applyDirectionStyle()
        loadAd(findViewById<AdView>(ViewIds.adView))
    }

    /**
     * The view argument is unused; the click simply goes through the normal back handling.
     */
    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onLinkClick(view: View) {
        // Opens the transaction's explorer link in the in-app web view.
        WebViewActivity.start(this, transaction.linkDetail)
    }

    companion object {
        /**
         * The extra key here must stay identical to the one read in transactionLazy, or the detail
         * screen throws on open.
         */
        fun start(context: Context, transaction: Transaction) {
            val intent = Intent(context, TransactionDetailActivity::class.java)
            intent.putExtra(Transaction::class.java.name, transaction)
            context.startActivity(intent)
        }
    }
}
