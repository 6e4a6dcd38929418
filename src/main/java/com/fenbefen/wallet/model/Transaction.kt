/*
 * Models a blockchain transfer that is stored in Realm and passed between Android components as a
 * Parcelable. The raw amount is kept as a string in _value and the token in _token, and value,
 * token and amount parse or scale them when read. metadata, status and direction carry @Ignore, so
 * Realm does not store them and they travel only through the parcel. The companion looks up stored
 * transactions by sender address. It also builds outgoing transactions, then saves each one, logs
 * it through MidasApi and posts it on the EventBus.
 */
package com.fenbefen.wallet.model

import android.os.Parcel
import android.os.Parcelable
import app.settings.JsonParcelHelper
import app.extensions.saveObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import app.wallet.NetworkWallet
import hex.HexEncoder
import app.midas.api.MidasApi
import midas.base.model.Transaction.TransactionDirection
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import profile.ProfileManager
import app.config.CoinType
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.Locale
import java.util.concurrent.TimeUnit

open class Transaction() : RealmObject(), Parcelable {

    enum class TxStatus {
        FAILED, PENDING, SUCCESS;

        val labelResId: Int
            get() = when (this) {
                FAILED -> R.string.failed
                PENDING -> R.string.txt_unconfirmed
                SUCCESS -> R.string.txt_confirmed
            }

        companion object
    }

    /**
     * Assignments go through the property setters, and chain is set before token. The token setter
     * therefore fills chain from the token only when the chain argument was empty. CREATOR
     * rebuilds parcelled transactions through this constructor.
     */
    constructor(
        txHash: String = "",
        from: String = "",
        to: String = "",
        chain: String = "",
        time: Long = 0,
        _value: String = "",
        token: Token? = null,
        metadata: JSONObject? = null,
        status: TxStatus = TxStatus.PENDING,
        direction: TransactionDirection = TransactionDirection.IN
    ) : this() {
        this.txHash = txHash
        this.from = from
        this.to = to
        this.chain = chain
        this.time = time
        this._value = _value
        this._token = token
        this.metadata = metadata
        this.status = status
        this.direction = direction
    }

    /**
     * Realm keys rows by the raw hash string, while equals and hashCode compare the
     * HexEncoder-normalized form.
     */
    @PrimaryKey
    var txHash: String = ""
    var from: String = ""
    var to: String = ""
    var chain: String = ""
    var time: Long = 0

    private var _value: String = ""
    private var _token: Token? = null

    @Ignore
    var metadata: JSONObject? = null

    /**
     * Scales the raw integer down by token.decimals: value 1500000 with 6 decimals gives 1.500000,
     * stripped to 1.5. Reading it throws when no token is set.
     */
    val amount: BigDecimal
        get() = BigDecimal(value, token.decimals, MathContext.UNLIMITED).stripTrailingZeros()

    /**
     * Any _value that BigInteger cannot parse reads as zero, so callers never see a parse error.
     * The setter stores the decimal string form.
     */
    var value: BigInteger
        get() = try {
            BigInteger(_value)
        } catch (e: Throwable) {
            null
        } ?: BigInteger.ZERO
        set(value) {
            this._value = value.toString()
        }

    /**
     * The getter throws with the chain and hash in its message when no token is set. The setter
     * copies the token's chain only while chain is empty, so an existing chain is kept.
     */
    var token: Token
        get() = _token ?: throw Exception("$chain: $txHash")
        set(value) {
            _token = value
            if (chain.isEmpty()) {
                chain = value.chain
            }
        }

    @Ignore
    var status: TxStatus = TxStatus.PENDING

    @Ignore
    var direction: TransactionDirection = TransactionDirection.IN

    /**
     * Uppercases chain to look up a CoinType constant by name and appends the hash to that
     * explorer URL. valueOf throws when no constant matches.
     */
    val linkDetail: String
        get() = CoinType.valueOf(chain.toUpperCase(Locale.ROOT)).explorerUrl + txHash

    /**
     * Two transactions are equal when their hashes normalize to the same string, and hashCode uses
     * the same normalization so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Transaction) {
            return HexEncoder.normalize(txHash) == HexEncoder.normalize(other.txHash)
        }
        return false
    }

    override fun hashCode(): Int {
        return HexEncoder.normalize(txHash).hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in exactly the order createFromParcel reads them. status and direction
     * are written by name and rebuilt with valueOf.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(txHash)
        dest.writeString(from)
        dest.writeString(to)
        dest.writeString(chain)
        dest.writeLong(time)
        dest.writeString(_value)
        dest.writeParcelable(_token, flags)
        with(JsonParcelHelper) { metadata.writeJson(dest, flags) }
        dest.writeString(status.name)
        dest.writeString(direction.name)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Transaction> = object : Parcelable.Creator<Transaction> {

            override fun createFromParcel(parcel: Parcel): Transaction {
                return Transaction(
                    txHash = parcel.readString(),
                    from = parcel.readString(),
                    to = parcel.readString(),
                    chain = parcel.readString(),
                    time = parcel.readLong(),
                    _value = parcel.readString(),
                    token = parcel.readParcelable(Transaction::class.java.classLoader),
                    metadata = JsonParcelHelper.readJson(parcel),
                    status = TxStatus.valueOf(parcel.readString()!!),
                    direction = TransactionDirection.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<Transaction?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Lowercases every wallet address of the current profile and matches from
         * case-insensitively. The matches are copied out of Realm, so they stay usable after use
         * closes the instance.
         */
        fun findAllFromWallets(): List<Transaction> {
            val allFrom: Array<String> = ProfileManager.current.findAllWallets().map {
                it.address.toLowerCase(Locale.ROOT)
            }.toTypedArray()
            return Realm.getDefaultInstance().use { realm ->
                realm.copyFromRealm(
                    realm.where(Transaction::class.java)
                        .`in`("from", allFrom, Case.INSENSITIVE)
                        .findAll()
                )
            }
        }

        /**
         * A null token falls back to all wallets. Otherwise a non-empty watchAddress wins, then
         * the wallet for the token's chain, and with neither the result is an empty list. The live
         * Realm results are returned rather than a copy.
         */
        fun findByToken(token: Token?): List<Transaction> {
            if (token == null) {
                return findAllFromWallets()
            }
            val from = token.watchAddress?.takeIf { it.isNotEmpty() } ?: (
                    WalletInfo.findWallet(token.chain)?.address ?: return emptyList()
                    )
            return Realm.getDefaultInstance()
                .where(Transaction::class.java)
                .equalTo("from", from, Case.INSENSITIVE)
                .findAll()
        }

        fun createOutgoing(
            txHash: String,
            token: Token,
            amount: BigDecimal,
            toAddress: String
        ): Transaction {
            val tx = Transaction().apply {
                to = toAddress
                from = NetworkWallet.walletFor(token.chain).address
                // Token is assigned while chain is still empty, so its setter fills chain from the
                // token.
                this.token = token
                this.txHash = txHash.trim()
                // Stores the time in seconds, not milliseconds.
                this.time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                this.value = token.convertToWei(amount).toBigInteger()
                this.direction = TransactionDirection.OUT
            }
            // Saving happens before the transfer is logged and the event is posted.
            tx.saveObject()
            MidasApi.logTransfer(tx)
            EventBus.getDefault().post(tx)
            return tx
        }

        /**
         * Turns a raw integer into a decimal amount first, for example 2500 with 3 decimals
         * becomes 2.5, then delegates to createOutgoing.
         */
        fun createOutgoingWei(
            txHash: String,
            token: Token,
            amount: BigInteger,
            toAddress: String
        ): Transaction {
            return createOutgoing(
                txHash, token, BigDecimal(
                    amount, token.decimals, MathContext.UNLIMITED
                ), toAddress
            )
        }
    }
}
