/*
 * String helpers for case, numeric checks, showing a string as a dialog title, and converting it
 * to a Throwable or a URL.
 */
package app.extensions

import android.util.Patterns
import androidx.fragment.app.FragmentManager
import app.approve.AlertDialogFragment
import app.approve.DialogType
import java.net.URL
import java.util.regex.Pattern

private const val LOWER_URL = "https://"

/**
 * "hELLO" gives "Hello", and an empty string is returned as is.
 */
fun String.capitalize() = if(isNotEmpty()) this.substring(0, 1).uppercase() + this.substring(1).lowercase() else this

/**
 * "-12.5" passes, while "1.", ".5" and "+1" fail.
 */
fun String.isNumeric(): Boolean {
    return Pattern.compile("-?\\d+(\\.\\d+)?").matcher(this).matches()
}

fun String.showMessageDialog(
    fragmentManager: FragmentManager,
    type: DialogType? = null,
    dismissListener: ((AlertDialogFragment) -> Unit)? = null
) :Unit {
    AlertDialogFragment.Builder(fragmentManager)
        .setType(type)
        .setTitle(this)
        .setOnDismissListener { dismissListener?.invoke(it) }
        .build()
}

fun String.toThrowable() = Throwable(this)

fun String.toWebUrl() = runCatching {
    trim().lowercase().run {
        if (Patterns.WEB_URL.matcher(this).matches()) this else null
    }?.let {
        if (!it.startsWith("http")) LOWER_URL + it else it
    }?.let {
        URL(it)
    }
}.getOrNull()
