package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * The sensor recognising the enrolled finger while the activity's biometric prompt is up: the
 * prompt's own crypto object comes back in the result, as the platform hands it back.
 */
internal fun matchEnrolledFinger(activity: FragmentActivity) {
    val prompt = ViewModelProvider(activity).get(BiometricViewModel::class.java)
    prompt.setAuthenticationResult(
        BiometricPrompt.AuthenticationResult(prompt.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    )
}
