/*
 * Resource and theme lookups. The bind helpers read from the application instance, and theme
 * colors come from a given Context by resolving an attribute to a resource id before reading the
 * color. The message helpers take text from the current context and pass it through capitalize,
 * which lowercases everything after the first character.
 */
package app.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.setup.AppContextHolder
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R

/**
 * This uses system display metrics, not a context, and truncates: 10 at density 2.75 gives 27.5,
 * which becomes 27.
 */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun bindColor(id: Int) = ContextCompat.getColor(MidasApplication.instance, id)

@ColorInt
fun Context.getThemeColor(@AttrRes attrRes: Int): Int  = runCatching {
    getColor(resolveThemeAttr(attrRes))
}.getOrNull() ?: Color.GRAY

@ColorInt
fun Fragment.getFragmentThemeColor(@AttrRes attrRes: Int): Int  = requireContext().getThemeColor(attrRes)

fun bindDimension(id: Int) = MidasApplication.instance.resources.getDimension(id).toInt()

fun bindDrawable(id: Int) = AppCompatResources.getDrawable(MidasApplication.instance, id)

/**
 * The alpha byte is masked off, so 0x80FF0000 gives "#FF0000". This has no fallback, so a failed
 * lookup throws.
 */
fun Context.getStringColor(@AttrRes colorAppThemeTranslucentRed: Int): String =
    String.format("#%06X", 0xFFFFFF and getColor(this.resolveThemeAttr(colorAppThemeTranslucentRed)))

/**
 * resourceId stays 0 when the attribute is missing or holds a plain value.
 */
fun Context.resolveThemeAttr(@AttrRes attrRes: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.resourceId
}

fun getCapitalizedString(id: Int, arg: String) : String =
    AppContextHolder.getCurrentContext().getString(id, arg).lowercase().capitalize()

/**
 * For example, "Email" becomes "Email " plus the required text, with only the first letter
 * uppercase.
 */
fun getFieldRequiredMessage(fieldName: String): String {
    val context = AppContextHolder.getCurrentContext()
    val fullMessage = listOf(fieldName, context.getString(R.string.must_not_empty)).joinToString(" ")
    return fullMessage.lowercase().capitalize()
}

/**
 * Converts sp to px.
 */
fun Int.spToPx(): Int {
    // The result is truncated toward zero, like dpToPx.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(),
        Resources.getSystem().displayMetrics).toInt()
}
