/*
 * Models a trade order that Gson reads from exchange JSON and Android passes between components as
 * a Parcelable. Gson fills the primary constructor's fields and accepts the alternate keys uid,
 * pairSymbol and actionType. It converts side and status through their nested adapters, which read
 * and write integer ids. The Parcel constructor and writeToParcel must keep the same field order,
 * and each nested enum maps an integer id to a constant through fromId, falling back to a default
 * for unknown ids.
 */
package com.fenbefen.wallet.model.vinex

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.fenbefen.wallet.android.R
import com.soywiz.klock.DateTime
import app.extensions.toBigDecimalOrZero
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Every property has a default, so callers can leave any of them out; remain defaults to whatever
 * amount was passed, so Order(amount = 2) starts with remain 2.
 */
data class Order(
    @SerializedName(value = "idOrder", alternate = ["uid"])
    var idOrder: String = "",
    @SerializedName(value = "market", alternate = ["pairSymbol"])
    var market: String = "",
    @JsonAdapter(OrderSide.Adapter::class)
    @SerializedName(value = "side", alternate = ["actionType"])
    var side: OrderSide = OrderSide.SELL,
    @JsonAdapter(OrderStatus.Adapter::class)
    @SerializedName(value = "status")
    var status: OrderStatus = OrderStatus.OPENED,
    @SerializedName(value = "type")
    var type: OrderType = OrderType.MARKET,
    @SerializedName(value = "createdAt")
    var createdAt: Long = DateTime.nowUnixLong() / 1000,
    @SerializedName(value = "price")
    var price: BigDecimal = BigDecimal.ZERO,
    @SerializedName(value = "amount")
    var amount: BigDecimal = BigDecimal.ZERO,
    @SerializedName(value = "remain")
    var remain: BigDecimal = amount,
    @SerializedName(value = "filled")
    var filled: BigDecimal = BigDecimal.ZERO
) : Parcelable {
    /**
     * No JsonAdapter is attached to type, so Gson reads and writes it by constant name, such as
     * LIMIT, rather than by id.
     */
    enum class OrderType constructor(val id: Int) {
        LIMIT(0), MARKET(1);
        val label get() = if (id == LIMIT.id) "Limit Order" else "Market Order"
        companion object {
            /**
             * Any id other than 0 gives MARKET, e.g. 1 or 5.
             */
            fun fromId(id: Int) = if (id == LIMIT.id) LIMIT else MARKET
        }
    }

    enum class OrderSide constructor(val id: Int) {
        SELL(0), BUY(1);

        fun getDisplayName(context: Context) =
            if (id == BUY.id)
                context.getString(R.string.buy)
            else context.getString(R.string.sell)

        companion object {
            // Only 1 gives BUY; 0, -1 or 7 all give SELL.
            fun fromId(id: Int) = if (id == BUY.id) BUY else SELL
        }

        class Adapter : TypeAdapter<OrderSide>() {
            /**
             * A null or non-numeric value makes nextInt throw; skipValue then consumes that token
             * so the reader stays aligned, and the side falls back to SELL.
             */
            override fun read(jsonReader: JsonReader): OrderSide {
                return try {
                    fromId(jsonReader.nextInt())
                } catch (e: Exception) {
                    jsonReader.skipValue()
                    SELL
                }
            }

            override fun write(jsonWriter: JsonWriter, actionType: OrderSide) {
                jsonWriter.value(actionType.id.toLong())
            }
        }
    }

    enum class OrderStatus constructor(val id: Int) {
        FAILED(-1), FINISHED(1), CANCELLED(2), OPENED(10);

        /**
         * The FAILED, FINISHED and CANCELLED labels are upper-cased with the default locale, while
         * the OPENED label is shown as the resource has it.
         */
        fun getDisplayName(context: Context) = when (id) {
            FAILED.id -> context.getString(R.string.failed).toUpperCase()
            FINISHED.id -> context.getString(R.string.finished).toUpperCase()
            CANCELLED.id -> context.getString(R.string.txt_canceled).toUpperCase()
            else -> context.getString(R.string.opened)
        }

        companion object {
            /**
             * Unknown ids, including 0, map to OPENED; e.g. 5 gives OPENED and 2 gives CANCELLED.
             */
            fun fromId(id: Int) = when (id) {
                FAILED.id -> FAILED
                FINISHED.id -> FINISHED
                CANCELLED.id -> CANCELLED
                else -> OPENED
            }
        }

        class Adapter : TypeAdapter<OrderStatus>() {
            /**
             * Uses the same fallback as OrderSide.Adapter, but unreadable values become OPENED.
             */
            override fun read(jsonReader: JsonReader): OrderStatus {
                return try {
                    fromId(jsonReader.nextInt())
                } catch (e: Exception) {
                    jsonReader.skipValue()
                    OPENED
                }
            }

            override fun write(jsonWriter: JsonWriter, status: OrderStatus) {
                jsonWriter.value(status.id.toLong())
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, and rebuilds price, amount and remain from
     * their plain-string form.
     */
    constructor(parcel: Parcel) : this(
        idOrder = parcel.readString() ?: "",
        market = parcel.readString() ?: "0",
        side = OrderSide.fromId(parcel.readInt()),
        status = OrderStatus.fromId(parcel.readInt()),
        type = OrderType.fromId(parcel.readInt()),
        createdAt = parcel.readLong(),
        price = toBigDecimalOrZero(parcel.readString() ?: "0"),
        amount = toBigDecimalOrZero(parcel.readString() ?: "0"),
        remain = toBigDecimalOrZero(parcel.readString() ?: "0")
    ) {

    }

    /**
     * Builds an order from fields named as the exchange names them and stores pairSymbol in
     * market; unlike the primary constructor, type defaults to LIMIT, and filled keeps ZERO.
     */
    constructor(
        idOrder: String,
        price: BigDecimal,
        amount: BigDecimal,
        remain: BigDecimal,
        createdAt: Long,
        side: OrderSide,
        status: OrderStatus,
        pairSymbol: String,
        type: OrderType = OrderType.LIMIT
    ) : this(
        idOrder = idOrder,
        price = price,
        amount = amount,
        remain = remain,
        createdAt = createdAt,
        side = side,
        status = status,
        market = pairSymbol,
        type = type
    ) {

    }

    /** The market under the name the exchanges send it as. */
    val pairSymbol: String get() = market

    fun isBuy(): Boolean {
        return side == OrderSide.BUY
    }

    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            return Order(parcel)
        }

        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * toPlainString writes the full BigDecimal value without exponent notation, e.g. 1E-8 is
     * written as 0.00000001.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(idOrder)
        parcel.writeString(market)
        parcel.writeInt(side.id)
        parcel.writeInt(status.id)
        parcel.writeInt(type.id)
        parcel.writeLong(createdAt)
        parcel.writeString(price.toPlainString())
        parcel.writeString(amount.toPlainString())
        parcel.writeString(remain.toPlainString())
    }

    override fun describeContents(): Int {
        return 0
    }
}
