/*
 * Stores exchange account credentials as Realm objects scoped to a profile. The exchange type is
 * persisted as the string _type and exposed as an Exchange through type. Equality depends only on
 * apiKey. loadPortfolio fetches the account's tokens and then prices, and persist saves the object
 * when both keys are set. The companion queries return either managed results or unmanaged copies,
 * most of them filtered by the current profile id.
 */
package wallet.model

import app.config.Exchange
import app.extensions.findAllUnmanaged
import app.extensions.findFirstUnmanaged
import app.midas.api.MidasApi
import profile.ProfileManager
import com.fenbefen.wallet.model.crypto.Token
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.Sort

open class Portfolio(
    name: String = "",
    var _type: String = Exchange.Midas.name,
    var apiKey: String = "",
    var secretKey: String = "",
    var isEnableTrading: Boolean = false,
    var passphrase: String = "",
    var createdAt: Long = System.currentTimeMillis(),
    var profileId: Int = ProfileManager.profileIdForPortfolio
): RealmObject() {
    // Falls back to the exchange name when no name is stored
    var name: String = name
        get() = if (field.isEmpty()) "${type} Portfolio" else field

    /**
     * Exchange.valueOf throws an IllegalArgumentException if _type is not the name of an Exchange
     * constant.
     */
    var type: Exchange
        get() = Exchange.valueOf(_type)
        set(value) { _type = value.name }

    val logoResId: Int get() = type.logoRes

    /**
     * Portfolios of different types that share an apiKey count as equal, and so do all portfolios
     * with an empty apiKey.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Portfolio) {
            return false
        }
        return apiKey == other.apiKey
    }

    override fun hashCode(): Int = apiKey.hashCode()

    fun loadPortfolio(): Single<List<Token>> {
        // Yields an empty list when the exchange has no account provider.
        val accountProvider = type.accountProvider ?: return Single.just(listOf())
        // A managed object is replaced by an unmanaged copy, so the provider gets a plain object.
        val realmPortfolio = realm?.copyFromRealm(this) ?: this
        accountProvider.setAccount(realmPortfolio)

        // The price result is discarded and the tokens are emitted unchanged, but a failed price
        // request fails the whole Single.
        return accountProvider.getTokens(true).flatMap { tokens ->
            MidasApi.getPrices(tokens).flatMap { _ ->
                Single.just(tokens)
            }
        }
    }

    fun persist() {
        // Does nothing unless both the API key and the secret are non-empty.
        if (apiKey.isNotEmpty() && secretKey.isNotEmpty()) {
            if (name.isEmpty()) {
                name = "${type} Wallet"
            }
            // The write runs in its own transaction, and use closes the Realm instance afterward.
            Realm.getDefaultInstance().use { db ->
                db.executeTransaction {
                    it.insertOrUpdate(this)
                }
            }
        }
    }

    companion object {

        /**
         * Kept in memory and never saved by this class, with profile id 0 and an empty API key;
         * every call to getMidasPortfolio returns this same instance.
         */
        private val Midas = Portfolio(name = "Midas Portfolio", _type = "Midas", apiKey = "", profileId = 0)

        /**
         * Filters on the profile id read at the moment of access.
         */
        private val profileQuery: RealmQuery<Portfolio> get() = Realm.getDefaultInstance().where(Portfolio::class.java).equalTo(Portfolio::profileId.name, ProfileManager.profileIdForPortfolio)

        fun findByCredentials(type: Exchange, apiKey: String, secretKey: String): Portfolio? {
            return profileQuery.equalTo(Portfolio::apiKey.name, apiKey).equalTo(Portfolio::secretKey.name, secretKey).equalTo(Portfolio::_type.name, type.name).findFirst()
        }

        /**
         * Returns unmanaged copies for any given profile id, while listForProfile returns managed
         * results for the current profile.
         */
        fun listByProfileId(id: Int): List<Portfolio> {
            return findAllUnmanaged { it.where(Portfolio::class.java).equalTo(Portfolio::profileId.name, id) }
        }

        /**
         * Among enabled trading portfolios of this type for the current profile, the most recently
         * created comes first.
         */
        fun findLatestEnabledByType(type: String): Portfolio? {
            return findFirstUnmanaged {
                where(Portfolio::class.java)
                    .equalTo(Portfolio::profileId.name, ProfileManager.profileIdForPortfolio)
                    .equalTo(Portfolio::_type.name, type)
                    .equalTo(Portfolio::isEnableTrading.name, true)
                    .sort(Portfolio::createdAt.name, Sort.DESCENDING)
            }
        }

        fun listForProfile(): List<Portfolio> {
            return profileQuery.findAll()
        }

        /**
         * Not filtered by profile.
         */
        fun listAll(): List<Portfolio> {
            return Realm.getDefaultInstance().where(Portfolio::class.java).findAll()
        }

        fun getMidasPortfolio(): Portfolio {
            return Midas
        }

    }
}
