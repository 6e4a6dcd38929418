package app.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes

// Application-context resource lookups, for code without a Context at hand; they delegate to
// ResourceExt.kt.

fun getAppDrawable(@DrawableRes id: Int): Drawable? = bindDrawable(id)

/** Truncated to whole pixels. */
fun getDimenPx(@DimenRes id: Int): Int = bindDimension(id)

/** The theme colour as "#RRGGBB", for HTML and CSS. */
fun Context.getHexColor(@AttrRes attrRes: Int): String = getStringColor(attrRes)

@JvmName("getHexColorOf")
fun getHexColor(context: Context, @AttrRes attrRes: Int): String = context.getHexColor(attrRes)
