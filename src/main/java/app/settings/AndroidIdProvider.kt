/*
 * Reads the device's secure Android ID through the application's content resolver, as a function
 * object DeviceInfo wraps in lazy.
 */
package app.settings

import android.provider.Settings
import com.fenbefen.wallet.MidasApplication

internal object AndroidIdProvider : () -> String {
    override fun invoke(): String =
        Settings.Secure.getString(
            MidasApplication.getInstance().contentResolver,
            Settings.Secure.ANDROID_ID,
        )
}
