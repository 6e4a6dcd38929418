package app.settings

import android.app.Activity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.ScaleAnimation
import com.fenbefen.wallet.android.R

/**
 * Shared helper for applying UI animations (shake / scale-in).
 */
object AnimationHelper {
    /**
     * Shakes a view.
     */
    fun shakeView(
        activity: Activity,
        view: View?,
    ) {
        if (view != null) {
            // Posted to the UI thread, so this can be called from any thread. A null view does
            // nothing.
            activity.runOnUiThread {
                startShakeAnimation(activity, view)
            }
        }
    }

    /**
     * Starts the error shake animation on the specified view.
     */
    private fun startShakeAnimation(
        activity: Activity,
        view: View,
    ) {
        val animShake =
            AnimationUtils.loadAnimation(
                activity,
                R.anim.shake,
            )
        // The view is forced visible so that a hidden view still shows the shake.
        view.visibility = View.VISIBLE
        view.startAnimation(animShake)
    }

    /**
     * Scales in a view with a bounce effect.
     */
    fun scaleIn(view: View?) {
        //Start invisible for scale-up
        view?.visibility = View.GONE

        // Scales from 0 to full size around the view's centre, using 0.5 pivots relative to the
        // view.
        val animation =
            ScaleAnimation(
                0f,
                1f,
                0f,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
            )
        animation.duration = 800
        animation.interpolator = AnticipateOvershootInterpolator(1.5f, 2.5f) // Bouncy effect!

        view?.let {
            // Set to VISIBLE just before starting. The first frame is at scale 0, so the view
            // grows from nothing.
            it.visibility = View.VISIBLE
            it.startAnimation(animation)
        }
    }
}
