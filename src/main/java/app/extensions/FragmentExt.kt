package app.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * First added fragment of [clazz] here or, depth first, in the child managers of added fragments.
 */
fun <T : Fragment> FragmentManager.findFragmentByClass(clazz: Class<T>): T? =
    fragments.firstNotNullOfOrNull { fragment ->
        when {
            clazz.isInstance(fragment) -> clazz.cast(fragment)
            fragment.isAdded -> fragment.childFragmentManager.findFragmentByClass(clazz)
            else -> null
        }
    }

/** Hides the soft keyboard from the fragment's window (a dialog's own); a detached fragment has none. */
fun Fragment.hideKeyboard() {
    val target = view ?: activity?.window?.decorView ?: return
    app.settings.ActivityTracker.hideKeyboard(target)
}
