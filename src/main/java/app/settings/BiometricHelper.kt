/*
 * Reports whether biometrics can be used: before Android R it uses the no-argument check, from R
 * on it checks for strong biometrics, and it is true only on BIOMETRIC_SUCCESS.
 */
package app.settings

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager

object BiometricHelper {
    fun isBiometricAvailable(context: Context): Boolean {
        val biometricManager = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            BiometricManager.from(context).canAuthenticate()
        } else {
            BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
        }

        return biometricManager == BiometricManager.BIOMETRIC_SUCCESS
    }
}
