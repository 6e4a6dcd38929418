/*
 * A fragment that lets the user pick, add or delete a portfolio from a list. onCreate builds the
 * list with the default portfolio first, then the profile's portfolios, then an "Add" entry, and
 * initViews binds that list to a ListView through an inline adapter. The caller passes in the
 * selected portfolio and a callback through setPortfolio. Tapping a row dismisses the dialog and
 * hands that row's portfolio to the callback.
 */
package app.portfolio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.config.AppFlags
import app.config.Exchange
import app.extensions.deleteFromRealmSafely
import app.extensions.resolveThemeAttr
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import wallet.model.Portfolio

class PortfolioDialog : BaseCoroutineFragment() {

    val portfolios = ArrayList<Portfolio>()
    /**
     * Set only through setPortfolio; while null, taps and deletes notify nobody.
     */
    var callback: ((Portfolio) -> Unit)? = null
        private set
    /**
     * Must be assigned through setPortfolio before rows are drawn or a delete is tapped, or
     * reading it throws.
     */
    lateinit var currentPortfolio: Portfolio
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.dialog_portfolio_pro else R.layout.dialog_portfolio
    }
    lateinit var adapter: ArrayAdapter<Portfolio>
    override fun initViews() {
        val context = requireContext()
        adapter = object : ArrayAdapter<Portfolio>(context, R.layout.item_portfolio, portfolios) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // For pro users the last row gets its own layout; non-pro users get one layout for
                // every row.
                val resId =
                    if (AppFlags.isProUser()) if (position == portfolios.size - 1) R.layout.item_portfolio_add_pro else R.layout.item_portfolio_pro
                    else R.layout.item_portfolio
                val itemView = LayoutInflater.from(context).inflate(resId, parent, false)
                val imgPortfolio = itemView.findViewById<ImageView>(R.id.imgPortfolio)
                val imgDelete = itemView.findViewById<View>(R.id.imgDelete)
                val txtName = itemView.findViewById<TextView>(R.id.txtName)
                val portfolio = portfolios[position]
                // The icon depends on the row's index: with four entries, row 0 shows the launcher
                // icon, row 3 the add icon, and rows 1 and 2 their own logo.
                if (position == 0) {
                    imgPortfolio.setImageResource(R.mipmap.ic_launcher)
                } else if (position == portfolios.size - 1) {
                    imgPortfolio.setImageResource(R.drawable.ic_add)
                } else {
                    imgPortfolio.setImageResource(portfolio.logoResId)
                }
                txtName.text = portfolio.name
                if (!AppFlags.isProUser()) {
                    val color = if (portfolio == currentPortfolio) context.resolveThemeAttr(R.attr.primary_text_color)
                    else context.resolveThemeAttr(R.attr.secondary_text_color)
                    txtName.setTextColor(resources.getColor(color))
                }
                // Rows whose secretKey is empty get no delete button.
                imgDelete.visibility = if (portfolio.secretKey.isEmpty()) View.GONE else View.VISIBLE
                imgDelete.setOnClickListener {
                    // Deleting the selected portfolio first switches the caller and this dialog to
                    // the default portfolio.
                    if (portfolio == currentPortfolio) {
                        callback?.invoke(Portfolio.getMidasPortfolio())
                        currentPortfolio = Portfolio.getMidasPortfolio()
                    }
                    // The list is refreshed before the Realm delete, and notifyDataSetChanged
                    // rebuilds each row so the captured positions stay valid.
                    portfolios.removeAt(position)
                    adapter.notifyDataSetChanged()
                    portfolio.deleteFromRealmSafely()
                }
                return itemView
            }
        }
        view!!.findViewById<ListView>(ViewIds.portfolioList).adapter = adapter
        view!!.findViewById<ListView>(ViewIds.portfolioList).setOnItemClickListener { _, _, position, _ ->
            dismiss()
            callback?.invoke(portfolios[position])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Add the default portfolio
        portfolios.add(Portfolio.getMidasPortfolio())

        // The order matters because getView picks icons and layouts by index.
        portfolios.addAll(Portfolio.listForProfile())

        // Add the "Add" option
        portfolios.add(
            Portfolio(
                requireContext().getString(R.string.txt_add_portfolio), Exchange.Add.name
            )
        )
    }

    fun setPortfolio(current: Portfolio, callback: (Portfolio) -> Unit) {
        currentPortfolio = current
        this.callback = callback
    }
}
