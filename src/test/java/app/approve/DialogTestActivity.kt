package app.approve

import androidx.appcompat.app.AppCompatActivity
import app.setup.AppContextHolder
import com.fenbefen.wallet.android.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import keystore.AndroidKeyStoreProvider
import java.security.Security

/** A plain AppCompatActivity with an AppCompat theme, created and resumed, to host the dialogs. */
internal fun startDialogHost(): AppCompatActivity {
    // The device's Android Keystore, which the PIN storage encrypts with.
    if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    AppContextHolder.init(RuntimeEnvironment.getApplication())
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
    return controller.setup().get()
}

/** Runs the posted work (fragment transactions, runOnUiThread blocks) on the main looper. */
internal fun idleMainLooper() {
    shadowOf(Looper.getMainLooper()).idle()
}
