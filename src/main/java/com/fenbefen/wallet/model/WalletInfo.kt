/*
 * Stores wallets in Realm, scoped to the current wallet profile, with the mnemonic and private key
 * held as CipherHelper-encrypted strings that are decrypted only on request. persist replaces any
 * stored wallet with the same address and network, links the seed to a SeedInfo row and inserts
 * the wallet. When a CoinType names this network as its parent, persist also inserts a copy under
 * that coin's name, and delete removes it again. The companion queries filter by the profile id
 * current at call time.
 */
package com.fenbefen.wallet.model

import android.os.Parcel
import android.os.Parcelable

import app.extensions.findAllUnmanaged
import app.extensions.nextPrimaryKey

import app.config.CoinType

import app.midas.api.MidasApi

import app.settings.CipherHelper

import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey

import profile.ProfileManager

import wallet.model.SeedInfo

open class WalletInfo(
    network: String = "",
    seedWord: String? = null,
    privateKey: String? = null,
    address: String = ""
) : RealmObject(), Parcelable {

    /**
     * Empty mnemonic or key strings are not stored, so those fields stay null; an empty private
     * key therefore gives a watch-only wallet.
     */
    constructor(mnemonic: String, privateKey: String, publicKey: String, address: String, network: String) : this() {
        if (mnemonic.isNotEmpty()) this.seedWord = CipherHelper.encrypt(mnemonic)
        if (privateKey.isNotEmpty()) this.privateKey = CipherHelper.encrypt(privateKey)
        this.publicKey = publicKey
        this.address = address
        this.network = network
    }

    @PrimaryKey
    var id: Int = 0
    var profileId: Int = 0
    var seedWord: String? = null
    var seedID: Int? = null
    var privateKey: String? = null
    var publicKey: String? = null
    var address: String
    var network: String
    var alias: String? = null
    var hdPath: String? = null

    /**
     * Copies the primary-constructor arguments into the fields and stamps every instance,
     * including ones rebuilt from a Parcel, with the current wallet profile.
     */
    init {
        this.network = network
        this.seedWord = seedWord
        this.privateKey = privateKey
        this.address = address
        this.profileId = ProfileManager.profileIdForWallet
    }

    // Name of the coin whose parent chain is this wallet's network, if any
    private fun getCloneChain(): String? {
        // Returns the first match in CoinType declaration order, or null when no coin lists this
        // network as its parent.
        for (t in CoinType.values()) {
            if (t.parentCoin == this.network) return t.name
        }
        return null
    }

    /**
     * Runs in the wallet's own Realm, so it does nothing on an unmanaged instance; the copy is
     * matched by exact address, while persist matches addresses ignoring case.
     */
    fun delete() {
        this.realm?.executeTransaction {
            val cloneChainName = getCloneChain()
            if (cloneChainName != null) {
                val clonedWallet = query
                    .equalTo("address", address)
                    .equalTo("network", cloneChainName)
                    .findFirst()
                clonedWallet?.deleteFromRealm()
            }
            this.deleteFromRealm()
        }
    }

    fun getPrivateKeyPlain(): String? {
        return if (privateKey == null) null else CipherHelper.decrypt(privateKey!!)
    }

    fun getSeedWordPlain(): String? {
        return if (this.seedWord == null) null else CipherHelper.decrypt(this.seedWord!!)
    }

    fun isWatchOnly(): Boolean {
        // Both a null and an empty key count as watch-only.
        return this.privateKey == null || privateKey!!.isEmpty()
    }

    fun persist() {
        val query = query
            .equalTo("address", this.address, Case.INSENSITIVE)
            .equalTo("network", this.network)
        val sameWallet = query.findFirst()
        // A watch-only wallet never overwrites an existing entry; a wallet with a key replaces it,
        // and that delete commits in its own transaction before the insert below.
        if (isWatchOnly() && sameWallet != null) {
            return
        }
        if (sameWallet != null) {
            sameWallet.delete()
        }

        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm ->
            if (this.seedWord != null) {
                // The lookup uses the stored, already encrypted value, so wallets saved with the
                // same stored string share one seedID.
                var seedInfo = SeedInfo.findByMnemonic(this.seedWord!!)
                if (seedInfo == null) {
                    seedInfo = SeedInfo()
                    seedInfo.id = realm.nextPrimaryKey(SeedInfo::class.java)
                    seedInfo.seedWord = this.seedWord!!
                    realm.insertOrUpdate(seedInfo!!)
                }
                this.seedID = seedInfo!!.id
            }
            // The id is assigned fresh on every save, so a replaced wallet does not keep its old
            // id.
            this.id = realm.nextPrimaryKey(WalletInfo::class.java)
            val managedWallet = realm.copyToRealmOrUpdate(this)
            val cloneChainName = getCloneChain()
            if (cloneChainName != null) {
                // Store a copy of the wallet for the chain that shares this network
                val cloneWallet = realm.copyFromRealm(managedWallet)
                cloneWallet.id = cloneWallet.id + 1
                cloneWallet.network = cloneChainName
                realm.insertOrUpdate(cloneWallet)
            }
        }
        realm.close()

        // Runs only after the transaction has committed; the invite call is made only when the
        // network is exactly "ETH".
        val api = MidasApi
        api.postWallets()
        if (this.network.equals("ETH")) {
            api.postInviteFriends(ethAddress = this.address)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Written in the order createFromParcel reads them; id, publicKey, alias, hdPath and seedID
     * are not carried.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.network)
        out.writeString(this.seedWord)
        out.writeString(this.privateKey)
        out.writeString(this.address)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WalletInfo> = object : Parcelable.Creator<WalletInfo> {
            override fun createFromParcel(`in`: Parcel): WalletInfo {
                return WalletInfo(`in`.readString(), `in`.readString(), `in`.readString(), `in`.readString())
            }

            override fun newArray(size: Int): Array<WalletInfo?> {
                return arrayOfNulls(size)
            }
        }

        // Wallets of the current profile
        private val query: RealmQuery<WalletInfo>
            get() = Realm.getDefaultInstance().where(WalletInfo::class.java)
                .equalTo("profileId", ProfileManager.profileIdForWallet)

        /**
         * contains is a substring match, so any network value that includes the given text is
         * returned.
         */
        fun getByNetwork(network: String): List<WalletInfo> =
            query.contains("network", network).findAll().toList()

        /**
         * With no watch address, returns the first wallet on the network whose private key is not
         * null; otherwise matches the address exactly.
         */
        fun findWallet(network: String, watchAddress: String = ""): WalletInfo? {
            return if (watchAddress.isEmpty()) {
                query.contains("network", network).isNotNull("privateKey").findFirst()
            } else {
                query.contains("network", network).equalTo("address", watchAddress).findFirst()
            }
        }

        fun findByProfileId(id: Int): List<WalletInfo> {
            // Unlike the other finders, uses the given profile id instead of the current one and
            // returns unmanaged objects.
            return findAllUnmanaged { realm -> realm.where(WalletInfo::class.java).equalTo("profileId", id) }
        }

        fun findAllForProfile(): List<WalletInfo> {
            return query.findAll()
        }

        fun findAllWallets(): List<WalletInfo> {
            // Covers every profile.
            return Realm.getDefaultInstance().where(WalletInfo::class.java).findAll()
        }
    }
}
