/*
 * Renders one token row in the wallet list: logo, optional chain badge, symbol, balance, price,
 * dollar total, daily change, and markers for failed sync, NFT and watch-only. Balance and total
 * show "--" when the token's chain wallet has no address. Both are hidden when the sync failed or
 * the code is on the delist list read from config. After binding, a one-shot layout listener
 * limits the symbol's width so the NFT and watch-only icons keep their room.
 */
package app.home.cells

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.config.CoinType
import app.extensions.DailyGlideProvider
import app.extensions.applyPlaceholder
import app.extensions.formatWithUnit
import app.extensions.getDimenPx
import app.extensions.selectIf
import app.settings.ConfigKey
import app.setup.ViewIds
import app.wallet.EosWallet
import app.wallet.NetworkWallet

import com.bumptech.glide.Glide
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.GradientTextView
import com.fenbefen.wallet.view.customviews.PercentHomeView

import de.hdodenhof.circleimageview.CircleImageView

import java.math.BigDecimal

class TokenCell(item: Token) : CellAdapter<Token>(item) {
    companion object {
        /**
         * Read from config once, on first use, and shared by every cell; later changes to that key
         * are not picked up.
         */
        private val coinDelist by lazy { ConfigKey.coin_delist.getStringList() }
    }

    override val layoutRes: Int
        get() = if (AppFlags.isProUser()) R.layout.cell_token_pro else R.layout.cell_token

    // True when an address is stored but it is not 12 characters long.
    private fun isAddressInvalid() = with(EosWallet) { address.isNotEmpty() && address.length != 12 }

    override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        // The token's chain has no address and the token is not watch-only.
        val isInvalidAddress = item.chain.length>0 && NetworkWallet.walletFor(item.chain).address.length == 0
                && !item.isWatchAddress
        with(holder.view) {
            DailyGlideProvider
                .createDailyGlideRequest(context)
                .applyPlaceholder(R.drawable.ic_coindefault)
                .load(item.logo)
                .into(findViewById<ImageView>(ViewIds.imgLogo))
            val imvChainThumb = findViewById<CircleImageView>(ViewIds.imvChainThumb)
            // The badge shows only for tokens that belong to a chain but are not the chain token
            // itself; its image is that chain token's logo.
            imvChainThumb.isVisible = item.chain.isNotEmpty() && !item.isChain
            if (imvChainThumb.isVisible){
                val token = Token.findByCode(item.chain)
                Glide.with(context).load(token?.logo).into(findViewById<CircleImageView>(ViewIds.imvChainThumb))
            }

            // Failure covers both a failed sync and a delisted code. In that case the failure icon
            // shows, and balance and total become INVISIBLE rather than GONE, so they keep their
            // space and the row does not shift.
            val isLoadDataFail = item.isSyncFail || coinDelist.contains(item.code)
            findViewById<ImageView>(ViewIds.icFailed).isVisible = isLoadDataFail
            findViewById<TextView>(ViewIds.txtTotal).apply {
                visibility = if (isLoadDataFail) View.INVISIBLE else View.VISIBLE
            }
            findViewById<GradientTextView>(ViewIds.txtBalance).apply {
                visibility = if (isLoadDataFail) View.INVISIBLE else View.VISIBLE
            }
            // For EOS the failure icon's background becomes a warning when a stored account fails
            // the length check; every other token gets the circular background. The background is
            // set even when the icon is hidden.
            if (item.code == CoinType.EOS.name) {
                val background = if (isAddressInvalid())
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_warning_wallet
                    )
                else ContextCompat.getDrawable(context, R.drawable.circular_textview)

                findViewById<ImageView>(ViewIds.icFailed).background = background
            } else {
                findViewById<ImageView>(ViewIds.icFailed).background =
                    ContextCompat.getDrawable(context, R.drawable.circular_textview)
            }

            val noValueText = "--"
            findViewById<TextView>(ViewIds.txtSymbol).text = item.symbol
            // Order matters: a missing address is tested before a sync failure, so such a row
            // shows "--" rather than a blank.
            findViewById<GradientTextView>(ViewIds.txtBalance).text = when {
                isInvalidAddress -> noValueText
                item.isSyncFail -> ""
                else -> item.formatBalance(false)
            }
            findViewById<PercentHomeView>(ViewIds.txt24hrsChangeItem).apply {
                val percentValue = item.dailyChange
                setPercentValue(percentValue)
            }
            // The ?. lets binding go on when the current layout has no change icon. A change of
            // exactly 0.0 counts as an increase.
            findViewById<AppCompatImageView>(ViewIds.imvChangeIcon)?.setImageResource(selectIf(item.dailyChange >= 0.0, R.drawable.ic_increase_pro, R.drawable.ic_decrease_pro))
            findViewById<ImageView>(ViewIds.imgLogoType).isVisible = item.isNft
            // For NFTs the price slot shows "--", and the total shows the unit price, not the
            // balance's value.
            if (item.isNft) {
                Glide.with(context)
                    .load(item.logoType)
                    .into(findViewById<ImageView>(ViewIds.imgLogoType))
                findViewById<TextView>(ViewIds.txtPrice).text = noValueText
                findViewById<TextView>(ViewIds.txtTotal).text = if (isInvalidAddress) noValueText else "${BigDecimal(item.priceUSD).formatWithUnit("$")}"
            } else {
                findViewById<TextView>(ViewIds.txtPrice).text = "${BigDecimal(item.priceUSD).formatWithUnit("$")}"
                findViewById<TextView>(ViewIds.txtTotal).text = when {
                    isInvalidAddress -> noValueText
                    else -> item.balanceByUSD.formatWithUnit("$")
                }
            }

            findViewById<ImageView>(ViewIds.icWatchOnly).visibility = when {
                item.isWatchAddress -> View.VISIBLE
                else -> View.GONE
            }

            val isNft = item.isNft
            val isWatchAddress = item.isWatchAddress
            // Widths are known only after layout, so the symbol limit is computed in a layout
            // callback. It runs once: setting maxWidth lays the row out again, and a listener kept
            // for good would do so after every layout, without end.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateSymbolMaxWidth(isNft, isWatchAddress)
                }
            })
        }
    }

    private fun View.updateSymbolMaxWidth(showNft: Boolean, showWatchOnly: Boolean) {
        // The available width is the symbol container's width minus a fixed margin, minus the
        // width of each icon shown. For example, a 200px container with a 24px margin and a 30px
        // NFT icon leaves 146px.
        var maxWidth = findViewById<RelativeLayout>(ViewIds.layoutSymbol).width - getDimenPx(R.dimen._12sdp)
        if (showNft) {
            maxWidth -= findViewById<ImageView>(ViewIds.imgLogoType).width
        }
        if (showWatchOnly) {
            maxWidth -= findViewById<ImageView>(ViewIds.icWatchOnly).width
        }
        // A result of zero or less, as when the views have not been measured yet, leaves the
        // earlier maxWidth in place.
        if (maxWidth > 0) {
            findViewById<TextView>(ViewIds.txtSymbol).maxWidth = maxWidth
        }
    }
}
