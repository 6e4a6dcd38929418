/*
 * Renders one Transaction as a list row: bind finds the row's views, loads the token logo and
 * chain thumbnail, then fills symbol, amount, status badge, memo, date, watch-only icon and
 * direction label. bind reads the constructor's transaction, not its data argument. The signed,
 * colored amount comes from bindAmount. AppFlags.isProUser picks the layout and, in both methods,
 * whether pro gradient colors or a flat text color are used. Failed transactions overwrite that
 * amount afterwards, so bindAmount must run before the status branch.
 */
package app.home.cells

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.extensions.DailyGlideProvider
import app.extensions.applyPlaceholder
import app.extensions.formatWithUnit
import app.extensions.getAppColor
import app.extensions.getThemeColor
import app.extensions.hide
import app.settings.DateUtils
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.GradientTextView
import de.hdodenhof.circleimageview.CircleImageView
import java.math.BigDecimal
import midas.base.model.Transaction.TransactionDirection

class TransactionCell(val transaction: Transaction) : CellAdapter<Transaction>(transaction) {

    override fun getLayoutId(): Int =
        if (AppFlags.isProUser()) R.layout.cell_transaction_pro else R.layout.cell_transaction

    override fun bind(holder: CellViewHolder, position: Int, context: Context, data: Any?) {
        val itemView = holder.itemView

        val logo: ImageView = itemView.findViewById(ViewIds.imvTokenLogo)
        val logoCircle: CircleImageView = itemView.findViewById(ViewIds.imvChainThumb)
        val symbol: TextView = itemView.findViewById(ViewIds.txtSymbol)
        val amountGradient: GradientTextView = itemView.findViewById(ViewIds.txtValue)
        val date: TextView = itemView.findViewById(ViewIds.txtDate)
        val type: TextView = itemView.findViewById(ViewIds.txtType)
        val watchOnly: ImageView = itemView.findViewById(ViewIds.icWatchOnly)
        val status: TextView = itemView.findViewById(ViewIds.tvStatus)
        // Declared nullable so a layout without this view leaves it null, and every later safe
        // call on it simply does nothing.
        val imgDirection: AppCompatImageView? = itemView.findViewById(ViewIds.imvDirection)
        val memo: TextView = itemView.findViewById(ViewIds.txtMemo)

        DailyGlideProvider.createDailyGlideRequest(context)
            .applyPlaceholder(R.drawable.ic_coindefault)
            .load(transaction.token.logo).into(logo)
        // The thumbnail shows only for tokens that are not themselves a chain; its image is the
        // logo of the Token found by the transaction's chain code, and a failed lookup passes a
        // null logo to load.
        logoCircle.isVisible = !transaction.token.isChain
        if (!transaction.token.isChain) {
            val token = Token.findByCode(transaction.token.chain)
            DailyGlideProvider.createDailyGlideRequest(context)
                .load(token?.logo)
                .into(logoCircle)
        }
        symbol.text = transaction.token.symbol
        bindAmount(transaction.amount, transaction.direction, amountGradient)
        // Any status other than SUCCESS shows the badge: FAILED gets the circular background,
        // PENDING the clock icon.
        status.isVisible = transaction.status != Transaction.TxStatus.SUCCESS
        if (transaction.status == Transaction.TxStatus.FAILED) {
            status.setBackgroundResource(R.drawable.circular_textview)
            // Replaces the signed amount and color that bindAmount just set, so a failed row shows
            // the failed label in red or decrease colors whatever its direction.
            amountGradient.text = context.getString(R.string.failed)
            if (AppFlags.isProUser())
                amountGradient.setGradientColors(
                    context.getThemeColor(R.attr.color_decrease_light),
                    context.getThemeColor(R.attr.color_decrease)
                )
            else
                amountGradient.setTextColor(ContextCompat.getColor(context, R.color.red))
        } else if (transaction.status == Transaction.TxStatus.PENDING) {
            status.setBackgroundResource(R.drawable.ic_time)
        }
        // Memos over 12 characters are cut to their first 12 plus "...", so a 15-character memo
        // shows 12 characters and the dots; a null metadata gives an empty memo.
        memo.text = transaction.metadata?.optString("memo")?.let { memo ->
            return@let if (memo.length > 12) "${memo.substring(0, 12)}..." else memo
        } ?: run { "" }
        date.text = DateUtils.formatDateOnly(transaction.time)
        watchOnly.isVisible = transaction.token.isWatchAddress
        // Shown again on every bind because the SMART_CONTRACT branch hides it, and a reused row
        // would otherwise keep it hidden for IN or OUT.
        imgDirection?.isVisible = true
        when (transaction.direction) {
            TransactionDirection.OUT -> {
                imgDirection?.setImageResource(R.drawable.ic_decrease_pro)
                type.text = context.getString(R.string.txt_out)
            }
            TransactionDirection.IN -> {
                imgDirection?.setImageResource(R.drawable.ic_increase_pro)
                type.text = context.getString(R.string.txt_in)
            }
            TransactionDirection.SMART_CONTRACT -> {
                type.text = context.getString(R.string.txt_smart_contract)
                imgDirection?.hide()
            }
        }
    }

    /**
     * Picks a sign prefix and colors from the direction, then sets the text once at the end. OUT
     * gets "-" and decrease colors, IN gets "+" and increase colors. SMART_CONTRACT is neutral
     * when the value is zero and otherwise styled exactly like OUT.
     */
    fun bindAmount(
        value: BigDecimal,
        direction: TransactionDirection,
        tv: GradientTextView
    ) {
        val ctx = tv.context
        val amountFormat = when (direction) {
            TransactionDirection.OUT -> {
                if (AppFlags.isProUser())
                    tv.setGradientColors(
                        ctx.getThemeColor(R.attr.color_decrease_light),
                        ctx.getThemeColor(R.attr.color_decrease)
                    )
                else
                    tv.setTextColor(getAppColor(R.color.red))
                "-${formatWithUnit(value)}"
            }
            TransactionDirection.IN -> {
                if (AppFlags.isProUser())
                    tv.setGradientColors(
                        ctx.getThemeColor(R.attr.color_increase),
                        ctx.getThemeColor(R.attr.color_increase_light)
                    )
                else
                    tv.setTextColor(getAppColor(R.color.green_1))
                "+${formatWithUnit(value)}"
            }
            TransactionDirection.SMART_CONTRACT -> {
                // compareTo ignores scale, so 0.00 counts as zero here, whereas BigDecimal.equals
                // would treat 0.00 and 0 as different.
                if (value.compareTo(BigDecimal.ZERO) == 0) {
                    if (AppFlags.isProUser())
                        tv.setGradientColors(
                            getAppColor(R.color.dark_color_primary),
                            getAppColor(R.color.dark_color_primary_light)
                        )
                    else
                        tv.setTextColor(getAppColor(R.color.yellow))
                    "${formatWithUnit(value)}"
                } else {
                    if (AppFlags.isProUser())
                        tv.setGradientColors(
                            ctx.getThemeColor(R.attr.color_decrease_light),
                            ctx.getThemeColor(R.attr.color_decrease)
                        )
                    else
                        tv.setTextColor(getAppColor(R.color.red))
                    "-${formatWithUnit(value)}"
                }
            }
        }
        tv.text = amountFormat
    }
}
