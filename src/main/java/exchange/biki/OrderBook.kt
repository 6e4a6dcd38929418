/*
 * Wraps a tick of depth levels; a missing tick yields an empty Tick.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName

data class OrderBook(
        @field:SerializedName("tick")
    val tick: Tick = Tick()
)
