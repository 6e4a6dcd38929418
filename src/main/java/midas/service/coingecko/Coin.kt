package midas.service.coingecko

import java.math.BigDecimal
import com.soywiz.klock.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import midas.math.getZero

@Serializable
data class Coin(
    val id: String,
    val name: String,
    val symbol: String,
    @Transient var image: String = "",
    @Transient var des: String = "",
    @SerialName("genesis_date") val genesisDate: String = "",
    val links: LinkHref? = null,
    val lastUpdate: Long = DateTime.nowUnixLong(),
) {
    /**
     * Passes an empty image explicitly, so every other field takes its default.
     */
    constructor(id: String, name: String, symbol: String) : this(id, name, symbol, "")

    var rank: Int = 0

    /**
     * Serialization skips these fields, so a decoded Coin starts them at zero until they are set
     * again.
     */
    @Transient var price: BigDecimal = getZero()
    @Transient var marketCap: BigDecimal = getZero()
    @Transient var totalVolume: BigDecimal = getZero()
    @Transient var high24h: BigDecimal = getZero()
    @Transient var low24h: BigDecimal = getZero()
    @Transient var priceChange24h: BigDecimal = getZero()
    @Transient var priceChangePercent24h: BigDecimal = getZero()
    @Transient var marketCapChange24h: BigDecimal = getZero()
    @Transient var ath: BigDecimal = getZero()
    @Transient var athDate: Long = 0L
    @Transient var atl: BigDecimal = getZero()
    @Transient var atlDate: Long = 0L

    // Values are accepted but not kept.
    fun setFullyDilutedValuation(value: BigDecimal) = Unit
    fun setCirculatingSupply(value: BigDecimal) = Unit
    fun setTotalSupply(value: BigDecimal) = Unit
    fun setMaxSupply(value: BigDecimal) = Unit
}
