/*
 * Returns the system display height in pixels, used by DeviceInfo as a lazy initializer.
 */
package app.settings

import android.content.res.Resources

internal object ScreenHeightProvider : () -> Int {
    override fun invoke(): Int = Resources.getSystem().displayMetrics.heightPixels
}
