/*
 * Defines a token record that is stored in Realm, parsed from JSON or Gson, and passed between
 * components as a Parcelable. The balance is kept as a raw integer string and scaled by decimals
 * for display and USD value. Parceling has two shapes. If a token with the same code is stored,
 * only the code and the @Ignore fields are written, and the rest is reloaded from Realm on read;
 * otherwise the whole token is written as JSON. Equality, hashing and lookup by code all ignore
 * case.
 */
package com.fenbefen.wallet.model.crypto

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable
import app.extensions.copyFromRealmOrSelf
import app.extensions.formatWithUnit
import app.extensions.isZero
import app.extensions.toBigDecimalOrZero
import com.google.gson.Gson
import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.Sort
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.math.BigDecimal
import java.util.Locale
import java.util.Objects
import org.json.JSONObject

open class Token(
    code: String = "",
    symbol: String = "",
    name: String = "",
    contractAddress: String = "",
    decimals: Int = 18,
    description: String = "",
    logo: String = "",
    logoType: String = "",
    chain: String = "",
    priority: Int = -1,
    hash: Long = 0L,
    dailyChange: Double = 0.0,
    priceUSD: String = "0",
    priceEth: String = "0",
    balance: String = "0",
    type: String = "",
    watchAddress: String = "",
) : RealmObject(), Parcelable {

    /**
     * Primary key; findByCode, equals and hashCode all treat it case-insensitively.
     */
    @PrimaryKey
    var code: String = code

    @SerializedName(value = "symbol", alternate = ["coinSymbol"])
    var symbol: String = symbol
    var name: String = name

    @SerializedName(value = "contractAddress", alternate = ["contract_address"])
    var contractAddress: String = contractAddress
    var decimals: Int = decimals
    var description: String = description
    var logo: String = logo

    @SerializedName("token_tag_image")
    var logoType: String = logoType // nft 模式下才有值

    @SerializedName("chainCode")
    var chain: String = chain // 链的code eg: ADA

    var priority: Int = priority

    var hash: Long = hash

    @Ignore
    var isSelected = false

    @Ignore
    var isSyncFail = false

    @Ignore
    var dailyChange = dailyChange

    @Ignore
    var priceUSD = priceUSD

    @Ignore
    var priceEth = priceEth

    @Ignore
    var balance = balance // currentBalance

    @Ignore
    var type: String = type

    @Ignore
    var watchAddress: String = watchAddress

    /**
     * Converts raw units to whole units, e.g. balance "1500000000000000000" with decimals 18 gives
     * 1.5; a zero balance returns plain BigDecimal.ZERO, and a non-numeric balance string makes
     * the BigDecimal constructor throw.
     */
    val balanceBase get() = BigDecimal(balance).run { if (isZero()) BigDecimal.ZERO else scaleByPowerOfTen(-decimals).stripTrailingZeros() }

    /**
     * converts eth|token balance to balance in USD
     */
    val balanceByUSD
        get() = priceUSD.toBigDecimal().multiply(if (isNft) BigDecimal.valueOf(1) else balanceBase)
            .stripTrailingZeros()
            .run { if (isZero()) BigDecimal.ZERO else this }

    /**
     * PRIORITY_CUSTOM is the marker that findCustomTokens queries for.
     */
    val isCustomToken: Boolean
        get() = priority == PRIORITY_CUSTOM

    /**
     * True for a chain's native coin, whose code equals its chain code.
     */
    val isChain get() = chain == code

    /**
     * NFTs are recognised by a non-empty tag image; balanceByUSD then uses priceUSD times 1
     * instead of the balance.
     */
    val isNft get() = logoType.isNotEmpty()

    val isWatchAddress get() = watchAddress.isNotEmpty()

    constructor(index: Int, symbol: String, name: String) : this(code = index.toString(), symbol = symbol, name = name)

    /**
     * Missing keys fall back to optString/optInt defaults, so decimals becomes 0 rather than 18.
     * logo falls back to "image". contractAddress falls back to the part after "@" in code, e.g.
     * "CHAIN@ADDR" gives "ADDR", or empty when there is no "@".
     */
    constructor(data: JSONObject) : this() {
        this.symbol = data.optString("symbol")
        this.description = data.optString("description")
        this.logo = data.optString("logo", data.optString("image"))
        this.logoType = data.optString("token_tag_image")
        this.name = data.optString("name")
        this.code = data.optString("code")
        this.hash = data.optLong("hash")
        this.decimals = data.optInt("decimals")
        this.chain = data.optString("chainCode")
        val arr = code.split("@")
        this.contractAddress = data.optString("contractAddress", arr.getOrElse(1) { "" })
    }

    /**
     * Inverse of balanceBase, e.g. 1.5 with decimals 6 gives 1500000.
     */
    fun convertToWei(value: BigDecimal): BigDecimal {
        return value.scaleByPowerOfTen(decimals)
    }

    fun convertToWei(value: String): BigDecimal {
        return convertToWei(toBigDecimalOrZero(value))
    }

    /**
     * Case-insensitive on code, matching hashCode's lowercasing so equal tokens share a hash.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is Token)
            this.code.equals(other.code, true)
        else false
    }

    fun formatBalance(showSymbol: Boolean = true): String {
        return balanceBase.formatWithUnit(
            unit = if (showSymbol) symbol else ""
        )
    }

    override fun hashCode(): Int {
        return Objects.hash(code.lowercase(Locale.getDefault()))
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        writeTokenToParcel(this, dest, flags)
    }

    companion object {

        /**
         * Sentinel priority for user-added tokens.
         */
        const val PRIORITY_CUSTOM = 1000000000

        @JvmField
        val CREATOR: Parcelable.Creator<Token> = object : Parcelable.Creator<Token> {
            override fun createFromParcel(parcel: Parcel): Token = fromParcel(parcel)

            override fun newArray(size: Int): Array<Token?> = arrayOfNulls(size)
        }

        /**
         * Each finder starts a fresh query on the default Realm instance.
         */
        private fun queryTokens(): RealmQuery<Token> = Realm.getDefaultInstance()!!.where(Token::class.java)

        fun findByCode(code: String): Token? {
            return queryTokens().equalTo("code", code, Case.INSENSITIVE).findFirst()
        }

        /**
         * An empty chain matches tokens on any chain; when several match, the highest priority
         * wins.
         */
        fun findBySymbolAndChain(symbol: String, chain: String = ""): Token? {
            return queryTokens().equalTo("symbol", symbol)
                .run { if (chain.isNotEmpty()) this.equalTo("chain", chain) else this }
                .sort("priority", Sort.DESCENDING)
                .findFirst()
        }

        fun findAll(): ArrayList<Token> {
            return ArrayList(queryTokens().findAll())
        }

        /**
         * 用于获取存在本地的token列表
         */
        fun findCustomTokens(): ArrayList<Token> {
            return ArrayList(queryTokens().equalTo("priority", PRIORITY_CUSTOM).findAll())
        }

        /**
         * priority > 0 drops tokens left at the default -1 or at 0; the ADA chain is filtered in
         * memory after the query.
         */
        fun findTokensExceptAda(): ArrayList<Token> {
            return queryTokens().greaterThan("priority", 0).findAll().filterNot { it.chain == "ADA" }
                .let { ArrayList(it) }
        }

        /**
         * The first string decides the shape: if it is the code of a stored token, the remaining
         * seven fields are read in exactly the order writeTokenToParcel wrote them; otherwise the
         * string is parsed as JSON.
         */
        fun fromParcel(parcel: Parcel): Token {
            fun gsonParse(json: String) = Gson().fromJson(json, Token::class.java)
            // holds the code of a stored token, otherwise the token as JSON
            val code = parcel.readString()!!
            val token = findByCode(code)?.copyFromRealmOrSelf()?.apply {
                dailyChange = parcel.readDouble()
                priceUSD = parcel.readString()!!
                priceEth = parcel.readString()!!
                balance = parcel.readString()!!
                type = parcel.readString()!!
                description = parcel.readString()!!
                watchAddress = parcel.readString()!!
            }
            return token ?: gsonParse(code)
        }

        /**
         * The branch depends on whether the token is stored at write time; the field order here
         * must stay in step with fromParcel.
         */
        fun writeTokenToParcel(token: Token, parcel: Parcel, flags: Int) {
            findByCode(token.code)?.also {
                parcel.writeString(token.code)
                parcel.writeDouble(token.dailyChange)
                parcel.writeString(token.priceUSD)
                parcel.writeString(token.priceEth)
                parcel.writeString(token.balance)
                parcel.writeString(token.type)
                parcel.writeString(token.description)
                parcel.writeString(token.watchAddress)
            } ?: parcel.writeString(Gson().toJson(token))
        }
    }
}
