/*
 * At startup, sets up the default Realm database and the profile manager. It then moves a
 * six-character pin from preferences into PinStorage and deletes every wallet whose network is
 * "EVT". Realm.init must run before the configuration is built and set as the default.
 */
package app.setup

import app.realm.AppRealmMigration
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.model.WalletInfo
import io.realm.Realm
import io.realm.RealmConfiguration
import profile.ProfileManager

class AppInitializer(private val application: MidasApplication) {
    fun init() {
        Realm.init(application)
        val config = RealmConfiguration.Builder()
            .name("wallet.realm")
            .allowWritesOnUiThread(true)
            .schemaVersion(26)
            .migration(AppRealmMigration())
            .build()

        Realm.setDefaultConfiguration(config)
        ProfileManager.initialize()
        removeEvtWallets()
    }

    private fun removeEvtWallets() {
        val x = AppPreferences.getString2("pin_code")
        // Only a value of exactly six characters is moved; any other length leaves the preferences
        // untouched.
        if (x.length == 6) {
            PinStorage.savePin(x)
            AppPreferences.remove("PENDING_PIN_CODE", "PIN_CODE_SEED_WORD", "PIN_CODE_PRIVATE_KEY")
        }
        // This runs on every init; once those wallets are deleted, later runs find none.
        var list = WalletInfo.findAllWallets().filter { it.network == "EVT" }
        list.map {
            it.delete()
        }
    }
}
