package app.extensions

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.fenbefen.wallet.android.R

/**
 * Navigates so that going back slides like an activity's back: the screen below slides in from
 * the left (R.anim.slide_in) and the closing one out to the right (R.anim.slide_out). The forward
 * step keeps the default animation, as res/anim has no left-moving pair.
 */
fun NavController.navigateSlide(@IdRes resId: Int, args: Bundle? = null) {
    val options = NavOptions.Builder()
        .setPopEnterAnim(R.anim.slide_in)
        .setPopExitAnim(R.anim.slide_out)
        .build()
    navigate(resId, args, options)
}

/**
 * Navigates by the action [resId] only when the current screen has it, so a second tap after the
 * screen has already moved on does nothing instead of throwing.
 */
fun NavController.navigateSafely(@IdRes resId: Int, args: Bundle? = null) {
    if (currentDestination?.getAction(resId) != null) {
        navigate(resId, args)
    }
}
