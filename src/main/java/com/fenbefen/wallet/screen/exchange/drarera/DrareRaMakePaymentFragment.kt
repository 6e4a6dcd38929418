/*
 * Shows a purchase quote, lets the user choose a stored payment card and starts a transaction, all
 * through the shared activity view model. setupViews fills the amount, fee and total fields from
 * quoteLiveData. It then observes cardsLiveData, which feeds the cards field, and
 * selectedCardLiveData, which redraws the card row. The card selector opens a popup over cards,
 * where a row tap posts the selection and the delete icon asks the view model to delete that card.
 * Continue creates a transaction once a card is selected. The transaction observer then either
 * opens the redirect URL in a browser or pops back to the home screen.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.navigation.fragment.findNavController
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.chart.view.GradientSpan
import app.config.AppFlags
import app.extensions.dpToPx
import app.extensions.getAppColor
import app.extensions.hide
import app.extensions.loadImageInto
import app.extensions.observeNotNull
import app.extensions.resolveThemeAttr
import app.extensions.show
import app.payment.PaymentCard
import app.setup.AppContextHolder
import app.setup.ViewIds
import app.settings.ToastHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.webview.WebViewActivity
import drarera.DrareRaService

@SuppressLint("SetTextI18n")
class DrareRaMakePaymentFragment : DrareRaBaseFragment() {
    /**
     * Holds the latest non-empty card list, or null after an empty one; the selector opens the
     * popup only while this is non-null, and the popup adapter reads rows from it.
     */
    private var cards: List<PaymentCard>? = null

    /**
     * Exactly one card is selected automatically. An empty list clears the selection and the
     * stored list.
     */
    private fun onCardsChanged(cards: List<PaymentCard>) {
        if (cards.isNotEmpty()) {
            // With two or more cards the current selection is left unchanged, and the user picks
            // one from the popup.
            if (cards.size == 1) {
                // postValue delivers on the main thread later, so updateCardView runs after this
                // method returns, not inside it.
                activityViewModel.selectedCardLiveData.postValue(cards[0])
            }
            this.cards = cards
        } else {
            activityViewModel.selectedCardLiveData.postValue(null)
            this.cards = null
        }
    }

    /**
     * Redraws the selector row: with null it hides the icon and name, sets an 8 dp left title
     * margin and shows the select prompt; with a card it shows the logo, brand and "ending" text
     * with a 0 left margin.
     */
    private fun updateCardView(context: Context, card: PaymentCard?) {
        if (card == null) {
            requireView().findViewById<View>(ViewIds.imvIcon).hide()
            (requireView().findViewById<TextView>(ViewIds.tvCardTitle).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.setMargins(
                    8.dpToPx(), it.topMargin, it.rightMargin, it.bottomMargin
                )
            }
            requireView().findViewById<TextView>(ViewIds.tvCardTitle).text =
                context.getString(R.string.select_card)
            requireView().findViewById<View>(ViewIds.tvName).hide()
        } else {
            requireView().findViewById<View>(ViewIds.imvIcon).show()
            requireView().findViewById<ImageView>(ViewIds.imvIcon).loadImageInto(
                card.logoUrl
            )
            (requireView().findViewById<TextView>(ViewIds.tvCardTitle).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.setMargins(
                    0, it.topMargin, it.rightMargin, it.bottomMargin
                )
            }
            requireView().findViewById<TextView>(ViewIds.tvCardTitle).text = card.brand
            requireView().findViewById<View>(ViewIds.tvName).show()
            requireView().findViewById<AppCompatTextView>(ViewIds.tvName).text =
                getString(R.string.card_ending, card.lastDigits)
        }
    }

    /**
     * Clicks do nothing until a non-empty card list has arrived, and again after an empty one.
     */
    private fun onCardSelectorClick(view: View) {
        if (cards != null) {
            showCardPopup()
        }
    }

    /**
     * The value read here is the current one; the outcome of createTransaction comes back through
     * transactionLiveData, observed in setupViews.
     */
    private fun onContinueClick(view: View) {
        if (activityViewModel.selectedCardLiveData.value == null) {
            ToastHelper.showStringResource(R.string.msg_warning_select_card)
        } else {
            activityViewModel.createTransaction()
        }
    }

    /**
     * Shows a warning dialog whose button builds a signed URL through DrareRaService from the
     * query arguments below and opens it in WebViewActivity; the arguments are read when the
     * button is tapped, and a selected currency and a quote must exist then.
     */
    private fun onPolicyClick(context: Context, view: View) {
        AlertDialogFragment.Builder(childFragmentManager)
            .setType(
                DialogType.WARNING
            )
            .setTitle(
                getString(
                    R.string.warning
                )
            )
            .setMessage(
                getString(
                    R.string.drarera_card_policy
                )
            )
            .addButton(
                getString(
                    R.string.open_drarera
                )
            ) {
                val queryArgs = HashMap<String, Any>()
                // Currency codes are sent in lower case, so an upperCode of "BTC" becomes "btc".
                queryArgs["currencyCode"] = activityViewModel.selectedCurrency()!!.upperCode.lowercase()
                queryArgs["walletAddress"] = activityViewModel.getWalletAddress()
                // toPlainString writes no exponent, so a value of 1E+2 is sent as "100".
                queryArgs["baseCurrencyAmount"] =
                    activityViewModel.quoteLiveData.value!!.baseCurrencyAmount.toPlainString()
                queryArgs["baseCurrencyCode"] = activityViewModel.defaultCurrency.upperCode.lowercase()
                // Sent only when the tag is non-empty.
                activityViewModel.getWalletAddressTag().takeIf { it.isNotEmpty() }?.let {
                    queryArgs["walletAddressTag"] = it
                }
                // email and externalCustomerId are added only when userDetails and that field are
                // both non-null.
                activityViewModel.userDetails?.email?.let { queryArgs["email"] = it }
                activityViewModel.userDetails?.externalCustomerId?.let {
                    queryArgs["externalCustomerId"] = it
                }
                val url = DrareRaService.buildSignedUrl(queryArgs)
                WebViewActivity.start(context, url)
            }
            .build()
    }

    /**
     * Builds a modal popup anchored to the card selector, as wide as its content, with one row per
     * entry in cards.
     */
    private fun showCardPopup() {
        val popupMenu = ListPopupWindow(requireContext())
        val adapter = object : BaseAdapter() {

            override fun getCount(): Int {
                return cards!!.size
            }

            override fun getItem(position: Int): Any {
                return cards!![position]
            }

            // Row ids are the positions themselves.
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            // A row is inflated only when no recycled view is given, and is bound, with its
            // listeners, to its position every time.
            override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
                val itemView: View
                if (view == null) {
                    val layoutInflater = requireContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    ) as LayoutInflater
                    itemView = layoutInflater.inflate(
                        R.layout.list_item_moon_pay_card, parent, false
                    )
                } else {
                    itemView = view
                }
                    // A recycled row is rebound fully, listeners included, so it never keeps the
                    // card of its earlier position.
                    val listItem = itemView
                    val tvBranch = listItem.findViewById<TextView>(R.id.tvBranch)
                    val tvLastDigits = listItem.findViewById<TextView>(R.id.tvLastDigits)
                    val imvIcon = listItem.findViewById<ImageView>(R.id.imvIcon)
                    val relativeLayout = listItem.findViewById<View>(R.id.rlCard)
                    val delBtn = listItem.findViewById<View>(R.id.imvDel)

                    tvBranch.text = cards!![position].brand
                    tvLastDigits.text = cards!![position].lastDigits
                    imvIcon.loadImageInto(cards!![position].logoUrl)

                    // Tapping a row posts that card as the selection, which the
                    // selectedCardLiveData observer then draws.
                    relativeLayout.setOnClickListener { view ->
                        activityViewModel.selectedCardLiveData.postValue(cards!![position])
                        popupMenu.dismiss()
                    }
                    // The popup closes at once; the card list shown next time comes from
                    // cardsLiveData.
                    delBtn.setOnClickListener {
                        val card = cards!![position]
                        activityViewModel.deleteCard(card)
                        popupMenu.dismiss()
                    }
                return itemView
            }
        }
        popupMenu.setAdapter(adapter)
        popupMenu.anchorView = view?.findViewById<View>(ViewIds.rlSelectCard)
        popupMenu.isModal = true
        popupMenu.width = ListPopupWindow.WRAP_CONTENT
        popupMenu.show()
    }

    /**
     * Pro users get a separate layout; both layouts must contain every ViewIds view used in
     * setupViews.
     */
    override fun getLayoutResId(): Int =
        if (AppFlags.isProUser()) R.layout.fragment_moon_pay_make_payment_pro else R.layout.fragment_moon_pay_make_payment

    override fun setupViews(context: Context) {
        // setupViews needs a quote and a selected currency to exist already, since both are read
        // with !!.
        val quote = activityViewModel.quoteLiveData.value!!

        val selectedCurrency = activityViewModel.selectedCurrency()!!
        val defaultCurrencyCode = activityViewModel.defaultCurrency.upperCode
        val usdRate = selectedCurrency.usdRate
        // For a quote amount of 0.5, code BTC, usdRate 30000 and default code USD this gives "~
        // 0.5 BTC @ 30000 USD".
        requireView().findViewById<TextView>(ViewIds.tvAmountAndRate).text =
            "~ ${quote.quoteCurrencyAmount} ${selectedCurrency.upperCode}" + " @ ${usdRate} $defaultCurrencyCode"
        if (AppFlags.isProUser()) {
            // Pro layout paints the currency code with a gradient
            val spannableString =
                SpannableString(requireView().findViewById<TextView>(ViewIds.tvAmountAndRate).text)
            val gradient = GradientSpan(
                intArrayOf(
                    getAppColor(resolveThemeAttr(AppContextHolder.context, R.attr.color_primary)),
                    getAppColor(resolveThemeAttr(AppContextHolder.context, R.attr.color_primary_light))
                )
            )
            // indexOf finds the first case-sensitive match; in "~ 0.5 BTC @ 30000 USD" that is
            // index 6, so the gradient covers indices 6 to 9.
            var start = requireView().findViewById<TextView>(ViewIds.tvAmountAndRate).text.indexOf(
                selectedCurrency.upperCode,
                0,
                false
            )
            // SPAN_INCLUSIVE_EXCLUSIVE widens the span for text inserted at its start but not at
            // its end.
            spannableString.setSpan(
                gradient, start, start + selectedCurrency.upperCode.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            requireView().findViewById<TextView>(ViewIds.tvAmountAndRate).text = spannableString
        }

        // Only the base amount carries its code in the same view; fee, extra fee and total show
        // the code in separate views set below.
        requireView().findViewById<TextView>(ViewIds.tvBaseAmount).text =
            quote.baseCurrencyAmount.toString() + " " + defaultCurrencyCode
        requireView().findViewById<TextView>(ViewIds.tvFeeAmount).text = quote.feeAmount.toString()
        requireView().findViewById<TextView>(ViewIds.tvExtraFeeAmount).text = quote.extraFeeAmount.toString()
        requireView().findViewById<TextView>(ViewIds.tvTotalAmount).text = quote.totalAmount.toString()
        requireView().findViewById<TextView>(ViewIds.tvFeeCurrency).text = defaultCurrencyCode
        requireView().findViewById<TextView>(ViewIds.tvExtraFeeCurrency).text = defaultCurrencyCode
        requireView().findViewById<TextView>(ViewIds.tvTotalCurrency).text = defaultCurrencyCode

        // Observers bound to viewLifecycleOwner stop when the view is destroyed and are added
        // again on each setupViews call.
        activityViewModel.cardsLiveData.observe(viewLifecycleOwner) {
            onCardsChanged(it)
        }

        activityViewModel.selectedCardLiveData.observe(viewLifecycleOwner) {
            updateCardView(context, it)
        }

        requireView().findViewById<RelativeLayout>(ViewIds.rlSelectCard).setOnClickListener {
            onCardSelectorClick(it)
        }

        requireView().findViewById<Button>(ViewIds.btnConfirm).setOnClickListener {
            onContinueClick(it)
        }

        // Each non-null transaction is passed to DrareRaHomeFragment.queue before its status is
        // checked.
        activityViewModel.transactionLiveData.observeNotNull(viewLifecycleOwner) {
            DrareRaHomeFragment.queue(it)
            // Transactions awaiting authorization continue in the browser
            if (it.status == "waitingAuthorization") {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            it.redirectUrl
                        )
                    )
                )
            } else {
                // Returns to drareRaHomeFragment and keeps it on the stack, because inclusive is
                // false.
                findNavController().popBackStack(R.id.drareRaHomeFragment, false)
                // The success toast is shown after the back stack has been popped.
                ToastHelper.showMessage(getString(R.string.txt_success))
            }
        }

        // The dialog button reads the view model's values when tapped, so it uses the state
        // current at that time.
        requireView().findViewById<TextView>(ViewIds.tvCardPolicy).setOnClickListener {
            onPolicyClick(
                context, it
            )
        }
        loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set directly rather than posted, so the selection is already null when observers attach
        // and no card from an earlier visit is shown.
        activityViewModel.selectedCardLiveData.value = null
        // The loaded list arrives through cardsLiveData and reaches onCardsChanged once setupViews
        // observes it.
        activityViewModel.loadCards()
    }
}
