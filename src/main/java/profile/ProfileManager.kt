package profile

import androidx.lifecycle.MutableLiveData
import app.settings.AppPreferences
import com.fenbefen.wallet.model.Profile
import io.realm.Realm

/**
 * The active profile. Wallets, seeds and portfolios belong to a profile; a profile may share the
 * wallets or portfolios of another one, and then reads them under that profile's id.
 */
object ProfileManager {
    private const val ACTIVE_PROFILE_ID = "active_profile_id"

    private val active = MutableLiveData<Profile>()

    val instance: ProfileManager get() = this

    /** Loads the stored active profile; the first start creates profile 1, "Main". */
    fun initialize() {
        if (Profile.getAll().isEmpty()) {
            Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(Profile(id = 1, name = "Main")) } }
        }
        selectProfile(AppPreferences.getInt(ACTIVE_PROFILE_ID, 1))
    }

    /** Makes the profile with this id active; an unknown id falls back to the first profile. */
    fun selectProfile(id: Int) {
        val profile = Profile.findById(id) ?: Profile.getAll().first()
        AppPreferences.putInt(ACTIVE_PROFILE_ID, profile.id)
        active.value = profile
    }

    fun applyProfile(id: Int) = selectProfile(id)

    @get:JvmName("activeProfileValue")
    val activeProfile: Profile get() = active.value!!

    fun getActiveProfile(): Profile = activeProfile

    @get:JvmName("currentValue")
    val current: Profile get() = activeProfile

    fun getCurrentProfile(): Profile = activeProfile

    fun currentProfile(): MutableLiveData<Profile> = active

    val profileIdForWallet: Int get() = activeProfile.sameWalletWithProfileId ?: activeProfile.id

    val profileIdForPortfolio: Int get() = activeProfile.samePortfolioWithProfileId ?: activeProfile.id
}
