/*
 * Describes a trading market: a symbol, two Token infos, last price, 24h change and an optional
 * type. Instances come from Gson through the annotations, from a raw JsonObject through a
 * secondary constructor, or from a Parcel written by writeToParcel. equals, hashCode and toString
 * cover all six properties.
 */
package com.fenbefen.wallet.model.vinex

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable
import app.extensions.getBigDecimalOrDefault
import app.extensions.getJsonObjectOrNull
import app.extensions.getStringOrDefault
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import java.math.BigDecimal

class Market(
        @SerializedName("symbol") var marketSymbol: String = "",
        @SerializedName("tokenInfo1") var tokenFrom: Token? = null,
        @SerializedName("tokenInfo2") var tokenTo: Token? = null,
        @SerializedName("lastPrice") var lastPrice: BigDecimal = BigDecimal.ZERO,
        @SerializedName("change24h") var dailyChange: BigDecimal = BigDecimal.ZERO,
        @SerializedName("type") var type: String? = null) : Parcelable {
    /**
     * Builds from a JsonObject. type is not read here, so it keeps its null default.
     */
    constructor(json: JsonObject) : this(
            json.getStringOrDefault("symbol", ""),
            Gson().fromJson(json.getJsonObjectOrNull("tokenInfo1").toString(), Token::class.java),
            Gson().fromJson(json.getJsonObjectOrNull("tokenInfo2").toString(), Token::class.java),
            json.getBigDecimalOrDefault("lastPrice", BigDecimal.ZERO),
            json.getBigDecimalOrDefault("change24h", BigDecimal.ZERO)
    )

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; a changed order on
     * either side would feed one field's bytes to another's read or cast.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readParcelable(Market::class.java.classLoader),
            parcel.readParcelable(Market::class.java.classLoader),
            parcel.readSerializable() as BigDecimal,
            parcel.readSerializable() as BigDecimal,
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(marketSymbol)
        parcel.writeParcelable(tokenFrom, flags)
        parcel.writeParcelable(tokenTo, flags)
        // Prices travel as Serializable, so each BigDecimal keeps its exact value and scale across
        // the parcel.
        parcel.writeSerializable(lastPrice)
        parcel.writeSerializable(dailyChange)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Prices are compared with BigDecimal.equals, which also checks scale: a lastPrice of 1.0 and
     * one of 1.00 make two Markets unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Market) return false

        if (marketSymbol != other.marketSymbol) return false
        if (tokenFrom != other.tokenFrom) return false
        if (tokenTo != other.tokenTo) return false
        if (lastPrice != other.lastPrice) return false
        if (dailyChange != other.dailyChange) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Combines the field hashes with the 31 multiplier and uses 0 for a null token or type, so
     * equal Markets get equal hashes.
     */
    override fun hashCode(): Int {
        var result = marketSymbol.hashCode()
        result = 31 * result + (tokenFrom?.hashCode() ?: 0)
        result = 31 * result + (tokenTo?.hashCode() ?: 0)
        result = 31 * result + lastPrice.hashCode()
        result = 31 * result + dailyChange.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Market(marketSymbol=$marketSymbol, tokenFrom=$tokenFrom, tokenTo=$tokenTo, lastPrice=$lastPrice, dailyChange=$dailyChange, type=$type)"
    }


    /**
     * Android looks up the companion named CREATOR to rebuild Markets and arrays of them from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Market> {
        override fun createFromParcel(parcel: Parcel): Market {
            return Market(parcel)
        }

        override fun newArray(size: Int): Array<Market?> {
            return arrayOfNulls(size)
        }
    }


}
