/*
 * Stateless helpers for blank-text and email checks, bold-suffix spans, a token logo URL, and
 * opening an app or a Play Store listing.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Patterns
import com.fenbefen.wallet.MidasApplication

object AppUtils {

    fun buildLogoUrl(symbol: String): String = "https://storage.googleapis.com/sample-app-images/logo/tokens/${symbol}.png"

    /**
     * True for null, for text empty after trimming characters up to ' ' (spaces and control
     * characters), or for literal "null" in any case; e.g. " NULL " gives true.
     */
    fun Any?.isBlankText() = this == null || toString().trim { it <= ' ' }.equals(
        "null",
        ignoreCase = true
    ) || toString().trim { it <= ' ' } == ""

    fun isValidEmail(target: CharSequence): Boolean {
        // The emptiness check rejects empty input before the platform email pattern is matched
        // against the whole text.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }

    fun boldSuffix(text: String, endTextToBold: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(
            text + endTextToBold
        )
        // The span runs from the end of text to the end of the builder, so only the suffix is
        // bold; e.g. "Pay " + "10" bolds indices 4 to 6.
        builder.setSpan(StyleSpan(Typeface.BOLD), text.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun openApp(context: Context, packageName: String) {
        val manager = context.packageManager

        val launchIntent = manager.getLaunchIntentForPackage(packageName)

        // With no launchable activity for the package, the Play Store web listing opens instead.
        if (launchIntent == null) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        } else {
            context.startActivity(launchIntent)
        }
    }

    fun openPlayStore() {
        val appContext = MidasApplication.getInstance()
        // Started from the application context rather than an activity, so FLAG_ACTIVITY_NEW_TASK
        // is required.
        appContext.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=${appContext.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
