/*
 * Holds one coin's identity and market figures for kotlinx serialization. Fields marked @Transient
 * are never encoded, so market values set on an instance read as zero after decoding.
 */
package midas.service.coingecko

import java.math.BigDecimal
import com.soywiz.klock.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import midas.math.getDecimalZero

/**
 * Equality uses only the primary constructor properties, and lastUpdate is set from the clock at
 * construction, including decoding without that field, so otherwise equal coins can differ.
 */
@Serializable
data class Coin(
    val id: String,
    val name: String,
    val symbol: String,
    @Transient var imageUrl: String = "",
    @Transient var description: String = "",
    @SerialName("genesis_date") val genesisDate: String = "",
    @Serializable(with = LinkHref.Serializer::class) val links: LinkHref? = null,
    val lastUpdate: Long = DateTime.nowUnixLong(),
) {
    /**
     * Passes an empty imageUrl explicitly; every later field takes its default.
     */
    constructor(id: String, name: String, symbol: String) : this(id, name, symbol, "")

    /**
     * Being in the body, rank is serialized but left out of equals, hashCode and copy.
     */
    var rank: Int = 0

    /**
     * Like rank, these figures are dropped by copy, so a copied coin starts at zero.
     */
    @Transient var price: BigDecimal = getDecimalZero()
    @Transient var marketCap: BigDecimal = getDecimalZero()
    @Transient var totalVolume: BigDecimal = getDecimalZero()
    @Transient var high24h: BigDecimal = getDecimalZero()
    @Transient var low24h: BigDecimal = getDecimalZero()
    @Transient var priceChange24h: BigDecimal = getDecimalZero()
    @Transient var priceChangePercent24h: BigDecimal = getDecimalZero()
    @Transient var marketCapChange24h: BigDecimal = getDecimalZero()
    @Transient var ath: BigDecimal = getDecimalZero()
    @Transient var athDate: Long = 0L
    @Transient var atl: BigDecimal = getDecimalZero()
    @Transient var atlDate: Long = 0L

    // Values are accepted but not kept.
    fun setFullyDilutedValuation(value: BigDecimal) = Unit
    fun setCirculatingSupply(value: BigDecimal) = Unit
    fun setTotalSupply(value: BigDecimal) = Unit
    fun setMaxSupply(value: BigDecimal) = Unit
}
