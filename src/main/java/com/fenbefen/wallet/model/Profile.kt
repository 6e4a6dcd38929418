package com.fenbefen.wallet.model

import android.os.Parcel
import android.os.Parcelable
import app.extensions.executeInTransaction
import app.extensions.findAllUnmanaged
import app.extensions.nextPrimaryKey
import wallet.model.Portfolio
import wallet.model.SeedInfo
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey
import livedata.AppEventHub
import profile.ProfileManager

open class Profile(
    @PrimaryKey
    var id: Int = 0,

    var name: String = "",

    var hiddenTokens: String = "",

    var samePortfolioWithProfileId: Int? = null,

    var sameWalletWithProfileId: Int? = null,

    var sameTokenHiddenSettingWithProfileId: Int? = null
) : RealmObject(), Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Profile> = object : Parcelable.Creator<Profile> {
            override fun createFromParcel(parcel: Parcel): Profile {
                return with(parcel) {
                    // Arguments are read left to right, so this order must match writeToParcel
                    // exactly: id, name, hiddenTokens, then a 0/1 flag before each nullable id,
                    // with the value read only when the flag is not 0.
                    Profile(
                        readInt(),
                        readString()!!,
                        readString()!!,
                        if (readInt() == 0) null else readInt(),
                        if (readInt() == 0) null else readInt(),
                        if (readInt() == 0) null else readInt()
                    )
                }
            }

            override fun newArray(size: Int): Array<Profile?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns all profiles in the default instance of Realm.
         */
        fun getAll(): List<Profile> {
            val realm = Realm.getDefaultInstance()
            return realm.where(Profile::class.java).findAll()
        }

        /**
         * Returns the profile which corresponds to the provided ID.
         *
         * @param id    The profile ID.
         */
        fun findById(id: Int): Profile? {
            // This loads every profile and scans them in order, so it costs time in proportion to
            // the number of profiles.
            val profiles = getAll()
            for (profile in profiles) {
                if (profile.id == id) {
                    return profile
                }
            }
            return null
        }

        /**
         * Deletes an existing profile.
         *
         * @param id    The profile ID.
         */
        fun deleteById(id: Int) {
            executeInTransaction(DeleteProfileBlock(id))
        }

        private class DeleteProfileBlock(private val id: Int) : ((Realm) -> Unit) {
            override fun invoke(realm: Realm) {
                deleteProfile(realm)
            }

            fun deleteProfile(realm: Realm) {
                val profile = realm.where(Profile::class.java)
                    .equalTo("id", id)
                    .findFirst() ?: return
                // Move dependent data to profiles from the same group when the main profile
                // is deleted.
                var portfolios: List<Portfolio>? = null
                var portfolioOwnerId: Int? = null
                if (profile.samePortfolioWithProfileId == null) {
                    // This profile is the primary one of its portfolio group.
                    realm
                        .where(Profile::class.java)
                        .equalTo("samePortfolioWithProfileId", id)
                        .findAll()
                        .forEach { q ->
                            // The first dependent profile keeps the portfolios from now on, and
                            // the other dependent profiles share them with it.
                            q.samePortfolioWithProfileId = portfolioOwnerId
                            if (portfolioOwnerId != null) return@forEach
                            portfolioOwnerId = q.id
                            // Loaded once, at the first dependent profile.
                            if (portfolios == null) {
                                portfolios = Portfolio.listByProfileId(id)
                            }
                            portfolios?.apply {
                                val c = map { p -> // Assign each portfolio to the dependent profile.
                                    p.profileId = q.id
                                    p
                                }
                                realm.insertOrUpdate(c)
                            }
                        }
                    // Delete data that has a reference to a deleted profile since it's not needed
                    // any longer.
                    realm
                        .where(Portfolio::class.java)
                        .equalTo("profileId", id)
                        .findAll()
                        .deleteAllFromRealm()
                }
                var walletInfos: List<WalletInfo>? = null
                var seedInfos: List<SeedInfo>? = null
                if (profile.sameWalletWithProfileId == null) {
                    realm
                        .where(Profile::class.java)
                        .equalTo("sameWalletWithProfileId", id)
                        .findAll()
                        .forEach { q ->
                            q.sameWalletWithProfileId = null
                            if (walletInfos == null) {
                                walletInfos = WalletInfo.findByProfileId(id)
                            }
                            if (seedInfos == null) {
                                seedInfos = SeedInfo.findByProfileId(id)
                            }
                            // This is queried again for each dependent profile after the previous
                            // one's inserts, and each new seed takes the next number from it.
                            var nextSeedId = realm.nextPrimaryKey(SeedInfo::class.java)
                            seedInfos?.apply {
                                val c = map { s -> // Copy each seed to the dependent profile under a new id.
                                    walletInfos?.apply {
                                        for (wallet in this) {
                                            if (wallet.seedID != null && wallet.seedID == s.id) {
                                                wallet.seedID = nextSeedId
                                            }
                                        }
                                    }
                                    s.id = nextSeedId
                                    s.profileId = q.id
                                    nextSeedId += 1
                                    s
                                }
                                realm.insertOrUpdate(c)
                            }
                            // Seeds are handled first, so the wallets already carry their new
                            // seedID values when they get their own new ids here.
                            var nextWalletId = realm.nextPrimaryKey(WalletInfo::class.java)
                            walletInfos?.apply {
                                val c = map { w -> // Copy each wallet to the dependent profile under a new id.
                                    w.id = nextWalletId
                                    w.profileId = q.id
                                    nextWalletId += 1
                                    w
                                }
                                realm.insertOrUpdate(c)
                            }
                        }
                    // Delete data that has a reference to a deleted profile since it's not needed
                    // any longer.
                    realm
                        .where(WalletInfo::class.java)
                        .equalTo("profileId", id)
                        .findAll()
                        .deleteAllFromRealm()
                    realm
                        .where(SeedInfo::class.java)
                        .equalTo("profileId", id)
                        .findAll()
                        .deleteAllFromRealm()
                }
                // Give each dependent profile its own copy of the token hidden settings.
                if (profile.sameTokenHiddenSettingWithProfileId == null) {
                    realm
                        .where(Profile::class.java)
                        .equalTo("sameTokenHiddenSettingWithProfileId", id)
                        .findAll()
                        .forEach { q ->
                            q.sameTokenHiddenSettingWithProfileId = null
                            // Reads the setting from the profile being deleted, so this has to
                            // happen before deleteFromRealm below.
                            q.hiddenTokens = profile.hiddenTokens
                        }
                }
                // This comes last because the steps above still read this managed object's fields,
                // and it cannot be read once deleted.
                profile.deleteFromRealm()
            }
        }
    }

    private class WalletInfoQuery(private val profileIdForWallet: Int) :
        ((Realm) -> RealmQuery<WalletInfo>) {
        override fun invoke(realm: Realm): RealmQuery<WalletInfo> {
            return realm.where(WalletInfo::class.java)
                .equalTo("profileId", profileIdForWallet)
        }
    }

    /**
     * Returns the wallets of this profile, or of the profile it shares its wallets with.
     */
    fun findAllWallets(): List<WalletInfo> {
        // A sharing profile reads the wallets stored under the profile it shares with.
        val profileIdForWallet = sameWalletWithProfileId ?: id
        return findAllUnmanaged(WalletInfoQuery(profileIdForWallet))
    }

    /**
     * Persists this profile.
     */
    fun persist() {
        executeInTransaction(PersistProfileBlock())
    }

    private inner class PersistProfileBlock : ((Realm) -> Unit) {
        override fun invoke(realm: Realm) {
            mergeProfile(realm)
        }

        fun mergeProfile(realm: Realm) {
            val p = this@Profile
            // An id of 0 marks a profile that has never been stored, so it gets the next free
            // primary key.
            if (id == 0) {
                id = realm.nextPrimaryKey(Profile::class.java)
            } else {
                val t = realm
                    .where(Profile::class.java)
                    .equalTo("id", id)
                    .findFirst()
                t?.apply {
                    // When a stored primary profile now shares its data with another profile,
                    // its dependent profiles are pointed to that profile as well.
                    if (t.samePortfolioWithProfileId == null && p.samePortfolioWithProfileId != null) {
                        realm
                            .where(Profile::class.java)
                            .equalTo("samePortfolioWithProfileId", p.id)
                            .findAll()
                            .forEach { q ->
                                q.samePortfolioWithProfileId = p.samePortfolioWithProfileId
                            }
                        // The profile's own portfolios are not used any longer.
                        realm
                            .where(Portfolio::class.java)
                            .equalTo("profileId", p.id)
                            .findAll()
                            .deleteAllFromRealm()
                    }
                    if (t.sameWalletWithProfileId == null && p.sameWalletWithProfileId != null) {
                        realm
                            .where(Profile::class.java)
                            .equalTo("sameWalletWithProfileId", p.id)
                            .findAll()
                            .forEach { q ->
                                q.sameWalletWithProfileId = p.sameWalletWithProfileId
                            }
                        // The profile's own wallets and seeds are not used any longer.
                        realm
                            .where(WalletInfo::class.java)
                            .equalTo("profileId", p.id)
                            .findAll()
                            .deleteAllFromRealm()
                        realm
                            .where(SeedInfo::class.java)
                            .equalTo("profileId", p.id)
                            .findAll()
                            .deleteAllFromRealm()
                    }
                    if (t.sameTokenHiddenSettingWithProfileId == null &&
                        p.sameTokenHiddenSettingWithProfileId != null
                    ) {
                        realm
                            .where(Profile::class.java)
                            .equalTo("sameTokenHiddenSettingWithProfileId", p.id)
                            .findAll()
                            .forEach { q ->
                                q.sameTokenHiddenSettingWithProfileId = p.sameTokenHiddenSettingWithProfileId
                            }
                    }
                }
            }
            // Writes every field of this profile, including the sharing ids compared above.
            realm.insertOrUpdate(p)
        }
    }

    /**
     * Removes all wallets from this profile. A profile that shares the wallets of another
     * profile just stops sharing them; otherwise its own wallets and seeds are deleted.
     */
    fun removeWallets() {
        if (sameWalletWithProfileId != null) {
            // The id is cleared before saving, so the stored profile stops sharing and keeps none
            // of the other profile's wallets.
            sameWalletWithProfileId = null
            executeInTransaction(RemoveWalletsSaveBlock())
        } else {
            executeInTransaction(RemoveWalletsDeleteBlock())
        }
        val profileManager = ProfileManager
        // Wallet events are only sent when this profile is the active one or the one whose wallets
        // the active profile uses.
        if (id != profileManager.activeProfile.id &&
            id != profileManager.activeProfile.sameWalletWithProfileId
        ) {
            return
        }
        // The active profile's copy still holds the old sharing id, so it is reselected to reload
        // it.
        if (id == profileManager.activeProfile.id &&
            sameWalletWithProfileId != profileManager.activeProfile.sameWalletWithProfileId
        ) {
            profileManager.selectProfile(id)
        }
        AppEventHub.walletEvents().walletChanged(true)
    }

    private inner class RemoveWalletsSaveBlock : ((Realm) -> Unit) {
        override fun invoke(realm: Realm) {
            saveAfterRemoveWallets(realm)
        }

        fun saveAfterRemoveWallets(realm: Realm) {
            realm.insertOrUpdate(this@Profile)
        }
    }

    private inner class RemoveWalletsDeleteBlock : ((Realm) -> Unit) {
        override fun invoke(realm: Realm) {
            deleteWalletsInTransaction(realm)
        }

        fun deleteWalletsInTransaction(realm: Realm) {
            realm
                .where(WalletInfo::class.java)
                .equalTo("profileId", this@Profile.id)
                .findAll()
                .deleteAllFromRealm()
            realm
                .where(SeedInfo::class.java)
                .equalTo("profileId", this@Profile.id)
                .findAll()
                .deleteAllFromRealm()
        }
    }

    /**
     * Checks if this profile is used as an active profile at the moment.
     */
    val isActive: Boolean
        get() = id == ProfileManager.activeProfile.id

    /**
     * Applies [block] to this profile, inside a transaction when it is managed by Realm.
     */
    fun update(block: Profile.() -> Unit) {
        // A null realm means the object is unmanaged. A managed object may only be changed inside
        // a transaction.
        if (realm == null) {
            // Not associated with realm.
            block(this)
        } else {
            realm.executeTransaction {
                block(this)
                // Make sure the profile will be updated if it's active.
                if (isActive) {
                    // Reload the active profile.
                    ProfileManager.selectProfile(id)
                }
            }
        }
    }

    /**
     * Gets a set with all hidden tokens for this profile, taken from the profile it shares
     * the setting with if there is one.
     */
    fun hiddenTokenSet(): Set<String> {
        // Only one hop is followed. The referenced profile's own sharing id is ignored.
        val profileId = sameTokenHiddenSettingWithProfileId ?: return hiddenTokens.split(",").toSet()
        val profile = findById(profileId)
        if (profile != null) {
            return profile.hiddenTokens.split(",").toSet()
        }
        // If the referenced profile no longer exists, the result is an empty set.
        return LinkedHashSet()
    }

    /**
     * Two profiles are equal when all their fields match, since the comparison goes through
     * toString. hashCode uses the same string, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        val o = other as? Profile
        return toString() == o?.toString()
    }

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String {
        return "$id:$name:$hiddenTokens:$samePortfolioWithProfileId:$sameWalletWithProfileId:" +
            "$sameTokenHiddenSettingWithProfileId"
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every field added here needs a read at the same position in CREATOR, or all later fields are
     * read from the wrong offset.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeInt(id)
            writeString(name)
            writeString(hiddenTokens)
            // Writes 0 for null, or 1 followed by the value, so that a stored id of 0 still comes
            // back as 0 rather than null.
            if (samePortfolioWithProfileId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(samePortfolioWithProfileId!!)
            }
            if (sameWalletWithProfileId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(sameWalletWithProfileId!!)
            }
            if (sameTokenHiddenSettingWithProfileId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(sameTokenHiddenSettingWithProfileId!!)
            }
        }
    }
}
