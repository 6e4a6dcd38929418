/*
 * Announces a won prize in a dialog that cannot be cancelled, with continue, share, spin-again and
 * close controls and a tooltip on the share icon. onCreate picks the pro or standard layout,
 * applies a theme background, loads the image, fills the texts, wires the clicks and then shows
 * the tooltip. The caller learns the choice through callback with an index: 0 for continue, 1 for
 * share, 2 for spin again. Close only dismisses and does not call back. The tooltip's info button
 * opens a web page chosen by the saved language.
 */
package app.luckywheel

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.config.AppFlags
import app.extensions.DailyGlideProvider
import app.extensions.getAppColor
import language.AppLanguage
import app.settings.LocaleContextWrapper
import app.settings.TooltipFactory
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.GradientTextView

class LuckyPrizeDialog(
        context: Context,
        private val name: String,
        private val title: String,
        private val imageUrl: String,
        private val spinsLeft: Int,
        val callback: (buttonIndex: Int) -> Unit
) : Dialog(context) {

    companion object LuckyPrizeDialogFactory {

        fun create(
                context: Context,
                name: String,
                title: String,
                imageUrl: String,
                spinsLeft: Int,
                callback: (buttonIndex: Int) -> Unit
        ): LuckyPrizeDialog = LuckyPrizeDialog(context, name, title, imageUrl, spinsLeft, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A back press or an outside touch does nothing, so only the controls in this dialog close
        // it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // The transparent window lets the layout's own box drawable show without the default
        // dialog frame behind it.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(if (AppFlags.isProUser()) R.layout.dialog_lucky_prize_pro else R.layout.dialog_lucky_prize)
        if (AppFlags.isProUser()) {
            if (AppFlags.isDarkThemeSelected()) {
                findViewById<LinearLayout>(ViewIds.layoutPrizeBox).setBackgroundResource(R.drawable.bg_box_prize_dark)
            } else {
                findViewById<LinearLayout>(ViewIds.layoutPrizeBox).setBackgroundResource(R.drawable.bg_box_prize_light)
            }
        } else {
            if (AppFlags.isDarkThemeSelected()) {
                findViewById<LinearLayout>(ViewIds.layoutPrizeBox).setBackgroundResource(R.drawable.bg_box_price)
            } else {
                findViewById<LinearLayout>(ViewIds.layoutPrizeBox).setBackgroundResource(R.drawable.bg_box_prize_light)
            }
        }
        DailyGlideProvider.createDailyGlideRequest(context).load(imageUrl)
                .into(findViewById<ImageView>(ViewIds.ivPrizeImage))
        findViewById<GradientTextView>(ViewIds.tvPrizeTitle).text = title
        findViewById<GradientTextView>(ViewIds.tvPrizeName).text = name
        // The spin-again button is made visible only when spins remain, and its text carries the
        // count, such as 3. With 0 or fewer, its visibility stays as the layout defines it, yet
        // its listener below is still attached.
        if (spinsLeft > 0) {
            findViewById<Button>(ViewIds.btnSpinAgain).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.btnSpinAgain).text =
                    context.getString(R.string.dialog_luckywheel_spin_again, spinsLeft)
        }
        findViewById<AppCompatImageView>(ViewIds.ivClosePrize).setOnClickListener(this::onCloseClicked)
        findViewById<Button>(ViewIds.btnPrizeContinue).setOnClickListener(this::onContinueClicked)
        findViewById<ImageView>(ViewIds.ivPrizeShare).setOnClickListener(this::onShareClicked)
        findViewById<Button>(ViewIds.btnSpinAgain).setOnClickListener(this::onSpinAgainClicked)
        setupTooltip()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    /**
     * The dialog closes before the callback, so the caller acts with this dialog already gone.
     */
    private fun onContinueClicked(view: View) {
        dismiss()
        callback(0)
    }

    private fun onShareClicked(view: View) {
        // Share leaves the dialog open, so the user comes back to it after sharing.
        callback(1)
    }

    private fun onSpinAgainClicked(view: View) {
        // Spin again also closes first and then reports index 2.
        dismiss()
        callback(2)
    }

    /**
     * The tooltip sits above the share icon, is not modal and stays open when its inside is
     * touched, so its info button can be pressed.
     */
    private fun setupTooltip() {
        val tooltip = TooltipFactory.createTooltipBuilder(context)
                .anchorView(findViewById<ImageView>(ViewIds.ivPrizeShare))
                .gravity(Gravity.TOP)
                .animated(true)
                .dismissOnInsideTouch(false)
                .arrowColor(getAppColor(R.color.yellow))
                .modal(false)
                .contentView(R.layout.tooltip_share)
                .build()
        // btnInfo lives in the tooltip's content view, so it can be found only after build.
        tooltip.findViewById<View>(R.id.btnInfo).setOnClickListener(this::onInfoClicked)
        tooltip.show()
    }

    private fun onInfoClicked(view: View) {
        // The saved language is compared with VI's enum name ignoring case, so "vi" or "VI" opens
        // the first page and every other value opens the second.
        val url = if (LocaleContextWrapper.getSavedLanguage()
                        .equals(AppLanguage.VI.name, true)
        ) {
            "https://blog.example/luckywheel-vi"
        } else {
            "https://blog.example/luckywheel-en"
        }
        WebViewActivity.launch(context, url)
    }
}
