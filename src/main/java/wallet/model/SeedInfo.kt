/*
 * Realm model storing an encrypted seed phrase tied to a profile. Most lookups go through
 * profileQuery and use the current wallet profile. findByProfileId takes any profile, and findAll
 * ignores profiles. seedWordPlain decrypts on read.
 */
package wallet.model

import app.extensions.findAllUnmanaged
import profile.ProfileManager
import app.settings.CipherHelper
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey

open class SeedInfo : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    /**
     * Read when the object is constructed, so a new seed belongs to the profile active at that
     * moment.
     */
    var profileId: Int = ProfileManager.profileIdForWallet
    var seedWord: String? = null

    val seedWordPlain: String?
        get() = seedWord?.let { CipherHelper.decrypt(it) }

    companion object {
        private fun profileQuery(): RealmQuery<SeedInfo> {
            return Realm.getDefaultInstance().where(SeedInfo::class.java)
                .equalTo("profileId", ProfileManager.profileIdForWallet)
        }

        // Stored and given mnemonics are compared in their ciphered form
        fun findByMnemonic(mnemonic: String): SeedInfo? = profileQuery().findAll().find {
            // Both sides are decrypted before comparing. A stored row with a null seedWord makes
            // this throw.
            CipherHelper.decrypt(it.seedWord!!) == CipherHelper.decrypt(mnemonic)
        }
        fun findByProfileId(profileId: Int): List<SeedInfo>? {
            return findAllUnmanaged { realm ->
                realm.where(SeedInfo::class.java)
                    .equalTo("profileId", profileId)
            }
        }

        fun findFirst(): SeedInfo? = profileQuery().findFirst()

        fun findAll(): List<SeedInfo> = Realm.getDefaultInstance().where(SeedInfo::class.java).findAll()
    }

    fun persist() {
        val realm = Realm.getDefaultInstance()
        // insertOrUpdate replaces any row with the same id, so a new seed left at id 0 overwrites
        // the row stored under 0.
        realm.executeTransaction { realm1 -> realm1.insertOrUpdate(this) }
        realm.close()
    }
}
