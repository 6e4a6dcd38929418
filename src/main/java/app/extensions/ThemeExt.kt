package app.extensions

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import app.config.AppFlags
import app.setup.AppContextHolder

/**
 * The resource id a theme attribute of context's theme points at, e.g. R.attr.color_primary gives
 * the colour resource the current AppTheme assigns to it; 0 when the attribute is missing or holds
 * a literal value instead of a resource.
 */
fun resolveThemeAttr(context: Context, @AttrRes attrRes: Int): Int {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.resourceId
}

/**
 * The colour a theme attribute of context's theme points at; gray when it cannot be resolved.
 */
@ColorInt
fun getThemeColor(context: Context, @AttrRes attrRes: Int): Int = runCatching {
    ContextCompat.getColor(context, resolveThemeAttr(context, attrRes))
}.getOrNull() ?: Color.GRAY

/**
 * A colour resource read through the current context (the foreground activity if there is one,
 * so theme-dependent colour state lists follow its theme).
 */
@ColorInt
fun getAppColor(@ColorRes colorRes: Int): Int =
    ContextCompat.getColor(AppContextHolder.getCurrentContext(), colorRes)

/**
 * Whether a view should draw its pro variant. Views shown in the layout editor never do, since
 * the user state is not available there.
 */
fun isViewProTheme(view: View): Boolean = !view.isInEditMode && AppFlags.isProUser()

/**
 * Whether a dialog should use its pro layout.
 */
fun isDialogProTheme(dialog: Dialog): Boolean = AppFlags.isProUser()
