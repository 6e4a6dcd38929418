/*
 * Maps one order's JSON fields onto typed properties, renaming snake_case keys to camelCase.
 * Amounts such as volume, price and totalPrice stay Strings while fee is a BigDecimal, so callers
 * must convert before doing arithmetic. Every property has a default, which gives Kotlin a no-arg
 * constructor that Gson can use, so absent keys keep these defaults.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * createdAt defaults to the clock at construction, so a parsed order missing created_at gets its
 * parse time.
 */
data class Order(
        @field:SerializedName("side")
    val side: String = "",
        @field:SerializedName("type")
    val type: Int = 1,
        @field:SerializedName("total_price")
    val totalPrice: String = "0",
        @field:SerializedName("fee")
    val fee: BigDecimal = BigDecimal.ZERO,
        @field:SerializedName("created_at")
    val createdAt: Long = System.currentTimeMillis(),
        @field:SerializedName("countCoin")
    val countCoin: String = "",
        @field:SerializedName("volume")
    val volume: String = "0",
        @field:SerializedName("price")
    val price: String = "0",
        @field:SerializedName("id")
    val id: Long = 0,
        @field:SerializedName("remain_volume")
    val remainVolume: String = "0",
        @field:SerializedName("deal_volume")
    val dealVolume: String = "0",
        @field:SerializedName("baseCoin")
    val baseCoin: String = "",
        @field:SerializedName("status")
    val status: Int = 0
) {
    /**
     * Lists every field in declaration order.
     */
    override fun toString(): String =
        "Order(side=$side, type=$type, totalPrice=$totalPrice, fee=$fee, createdAt=$createdAt" +
            ", countCoin=$countCoin, volume=$volume, price=$price, id=$id, remainVolume=$remainVolume" +
            ", dealVolume=$dealVolume, baseCoin=$baseCoin, status=$status)"
}
