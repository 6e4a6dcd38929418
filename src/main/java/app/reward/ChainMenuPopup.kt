/*
 * Builds a drop-down menu anchored to a view from a string array of titles and a matching array of
 * drawables, leaving out the entry at index 1. Each cell looks up its title's index in the full
 * array, so icons and amounts stay tied to the original positions. Clicks report the position in
 * the shortened list to the caller and then close the menu.
 */
package app.reward

import android.content.Context
import android.view.View
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.view.dropdown.McashDropDownCell
import app.extensions.formatWithUnit
import midas.chain.tron.model.AccountDetail
import app.eos.delegate.CoinDetailViewModel
import java.math.BigInteger

class ChainMenuPopup(
    context: Context,
    anchorView: View,
    viewModel: CoinDetailViewModel,
    onItemClicked: (Int) -> Unit
) {

    private var dropDown: DropDown<String>? = null
    private val menuTitles = context.resources.getStringArray(R.array.mcashchain_menu_titles)
    private val menuDrawables = context.resources.obtainTypedArray(R.array.mcashchain_menu_drawables)
    /**
     * Copies every resource id out before the typed array is recycled; entries with no resource
     * fall back to the default coin icon.
     */
    private val menuDrawableIds = IntArray(menuDrawables.length()) {
        menuDrawables.getResourceId(it, R.drawable.ic_coindefault)
    }.also { menuDrawables.recycle() }

    init {
        // The account is read once here, so later updates to the LiveData do not change the
        // amounts shown.
        val account = viewModel.account.value ?: AccountDetail()
        val token = viewModel.token
        dropDown = DropDown.Builder<String>(context, menuTitles.toMutableList().apply { removeAt(1) })
            .anchor(anchorView)
            .itemLayout(R.layout.item_mcashchain_menu) { data, view ->
                val itemIndex = menuTitles.indexOf(data)
                val amount = BigInteger.valueOf(when (itemIndex) {
                    0 -> account.getTotalFrozen()
                    2 -> account.getAllowanceAmount()
                    else -> 0L
                })
                // Only the first three menu entries show an amount
                val subtitle = (if (itemIndex < 3) amount.toBigDecimal(token.decimals).formatWithUnit(chain = token.chain, decimals = token.decimals) else "")
                with(view as McashDropDownCell) {
                    bind(data, subtitle, menuDrawableIds[itemIndex])
                }
            }
            .onItemClick { _, _, position, _ ->
                onItemClicked(position)
                dismissMenu()
            }
            .build()
    }

    /**
     * Dismiss/hide the currently showing menu.
     */
    fun dismissMenu() {
        dropDown?.dismiss()
    }

    fun showMenu() {
        dropDown?.show()
    }
}
