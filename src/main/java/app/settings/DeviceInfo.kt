/*
 * Exposes the Android ID and screen size, each computed once on first access through lazy
 * providers, plus a dp-to-pixel conversion.
 */
package app.settings

import android.annotation.SuppressLint
import android.content.res.Resources

@SuppressLint("HardwareIds")
object DeviceInfo {
    private val deviceIdLazy = lazy(AndroidIdProvider)
    fun getDeviceId(): String = deviceIdLazy.value

    private val screenWidthLazy = lazy(ScreenWidthProvider)
    fun getScreenWidth(): Int = screenWidthLazy.value

    private val screenHeightLazy = lazy(ScreenHeightProvider)
    fun getScreenHeight(): Int = screenHeightLazy.value

    fun dpToPx(dp: Int): Int {
        val density: Float = Resources.getSystem().displayMetrics.density
        // Adding 0.5 before truncating rounds to nearest; 10 dp at density 2.75 gives 28.
        return (dp * density + 0.5f).toInt()
    }
}
