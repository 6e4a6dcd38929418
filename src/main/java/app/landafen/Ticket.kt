/*
 * Ticker row parsed by Gson; the repository matches pair against a market symbol and reads
 * lastPrice, change24h and type.
 */
package app.landafen

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Every field is nullable, so an explicit null in the payload can arrive; the repository falls
 * back to zero for lastPrice and change24h.
 */
data class Ticket(
    @SerializedName("pair") val pair: String? = "",
    @SerializedName("type") val type: String? = "",
    @SerializedName("lastPrice") val lastPrice: BigDecimal? = BigDecimal.ZERO,
    @SerializedName("volume24h") val volume24h: BigDecimal? = BigDecimal.ZERO,
    @SerializedName("change24h") val change24h: BigDecimal? = BigDecimal.ZERO,
    @SerializedName("low24h") val low24h: BigDecimal? = BigDecimal.ZERO,
    @SerializedName("high24h") val high24h: BigDecimal? = BigDecimal.ZERO,
    @SerializedName("totalVolume") val totalVolume: BigDecimal? = BigDecimal.ZERO,
    @SerializedName("updatedAt") val updatedAt: BigDecimal? = BigDecimal.ZERO
) {
  override fun toString() =
      "Ticket(pair=$pair, type=$type, lastPrice=$lastPrice, volume24h=$volume24h, change24h=$change24h, low24h=$low24h, high24h=$high24h, totalVolume=$totalVolume, updatedAt=$updatedAt)"
}
