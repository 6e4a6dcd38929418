/*
 * Runs a strong-biometric prompt bound to an AES/CBC cipher from the Android keystore and reports
 * the outcome to a PinKeypadListener that is set beforehand. authenticate() creates the key on
 * first use, initialises the cipher for encryption, saves its IV and starts the prompt. On
 * success, the returned cipher must carry that IV and complete an encryption before onComplete is
 * called. If the key has been permanently invalidated, it is deleted, a warning is shown and the
 * stored biometric setting is switched off.
 */
package app.approve

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.keypad.PinKeypadListener
import com.fenbefen.wallet.android.R
import livedata.AppEventHub
import app.settings.AppPreferences
import java.security.KeyStore
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class BiometricHelper(val activity: FragmentActivity) {

    /**
     * Set through setAuthCompletion before authenticate(); while it is null, outcomes reach no
     * one.
     */
    private var authCompletion: PinKeypadListener? = null

    /**
     * IV of the cipher last initialised by authenticate(), compared with the cipher that the
     * prompt returns.
     */
    private var iv: ByteArray? = null

    private val keyAlias by lazy { activity.getString(R.string.app_name) }

    private val keyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply {
            // The AndroidKeyStore must be loaded, with null parameters, before keys can be read
            // from it.
            load(null)
        }
    }

    fun setAuthCompletion(authCompletion: PinKeypadListener) {
        this.authCompletion = authCompletion
    }

    private fun createKey(): SecretKey {
        // Because user authentication is required, a cipher can use this key only after a
        // successful biometric check.
        val keyGenSpec = KeyGenParameterSpec.Builder(
            keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setUserAuthenticationRequired(true)
            .build()

        return KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
            init(keyGenSpec)
            generateKey()
        }
    }

    private fun createCipher(): Cipher {
        return Cipher.getInstance(
            "AES" + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7
        )
    }

    fun authenticate() {
        val authenticationCallback: BiometricPrompt.AuthenticationCallback =
            object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Errors, including cancelling through the negative button, are reported as
                    // failures.
                    authCompletion?.onFailure()
                }

                override fun onAuthenticationFailed() {
                    // Called for each rejected biometric while the prompt stays open, so onFailure
                    // may fire several times during one prompt.
                    authCompletion?.onFailure()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // only accept the cipher that was initialised for this prompt
                    val cipher = result.cryptoObject?.cipher
                    if (cipher != null && Arrays.equals(cipher.iv, iv)) {
                        // the keystore only lets the cipher run once the user has authenticated
                        val usable = try {
                            // Encrypting the alias bytes shows that the authenticated cipher
                            // works; the ciphertext is discarded.
                            cipher.doFinal(keyAlias.toByteArray())
                            true
                        } catch (e: Exception) {
                            e.printStackTrace()
                            false
                        }
                        if (usable) authCompletion?.onComplete() else authCompletion?.onFailure()
                    }
                }
            }

        val biometricPrompt = BiometricPrompt(
            activity, ContextCompat.getMainExecutor(activity), authenticationCallback
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setTitle(activity.getString(R.string.txt_title_fingerprint_dialog))
            .setDescription(activity.getString(R.string.msg_warning_enable_fingerprint))
            .setNegativeButtonText(activity.getString(R.string.btn_cancel))
            .build()

        createCipher().run {
            // An existing key under the alias is reused; once onKeyInvalidated has deleted it, the
            // next call creates a fresh key.
            val key = keyStore.getKey(keyAlias, null) ?: createKey()
            try {
                // Encrypt mode with no IV supplied makes the cipher generate a random IV, which is
                // saved before the prompt starts.
                init(Cipher.ENCRYPT_MODE, key)
                this@BiometricHelper.iv = iv
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(this))
            } catch (e: Exception) {
                e.printStackTrace()
                // Any other exception is only logged, and no prompt is shown.
                if (e is KeyPermanentlyInvalidatedException) {
                    onKeyInvalidated()
                }
            }
        }
    }

    private fun onKeyInvalidated() {
        AlertDialogFragment.Builder(activity.supportFragmentManager)
            .setType(DialogType.WARNING)
            .setTitle(activity.getString(R.string.biometric_unvailable_title))
            .setMessage(activity.getString(R.string.biometric_changed_message))
            .build()
        keyStore.deleteEntry(keyAlias)

        // The biometric setting is stored as off, and observers of biometricStateChanged are
        // notified.
        AppPreferences.putBoolean("biometric_state", false)
        AppEventHub.biometricStateChanged.postValue(true)
    }
}
