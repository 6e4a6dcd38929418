package exchange.biki

import a9.c_2
import java.math.BigDecimal

/**
 * Amounts other than fee are Strings defaulting to "0". createdAt's default is read at
 * construction, in epoch milliseconds, so two default-built orders can differ.
 */
data class Order2(
        @field:c_2("side")
    val side: String = "",
        @field:c_2("type")
    val type: Int = 1,
        @field:c_2("total_price")
    val totalPrice: String = "0",
        @field:c_2("fee")
    val fee: BigDecimal = BigDecimal.ZERO,
        @field:c_2("created_at")
    val createdAt: Long = System.currentTimeMillis(),
        @field:c_2("countCoin")
    val countCoin: String = "",
        @field:c_2("volume")
    val volume: String = "0",
        @field:c_2("price")
    val price: String = "0",
        @field:c_2("id")
    val id: Long = 0,
        @field:c_2("remain_volume")
    val remainVolume: String = "0",
        @field:c_2("deal_volume")
    val dealVolume: String = "0",
        @field:c_2("baseCoin")
    val baseCoin: String = "",
        @field:c_2("status")
    val status: Int = 0
) {
    /**
     * Labelled Order rather than Order2, listing every field in declaration order.
     */
    override fun toString(): String =
        "Order(side=$side, type=$type, totalPrice=$totalPrice, fee=$fee, createdAt=$createdAt" +
            ", countCoin=$countCoin, volume=$volume, price=$price, id=$id, remainVolume=$remainVolume" +
            ", dealVolume=$dealVolume, baseCoin=$baseCoin, status=$status)"
}
