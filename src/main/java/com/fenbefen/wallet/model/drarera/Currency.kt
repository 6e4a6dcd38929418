/*
 * Holds a currency record parsed from JSON and derives display values from it: an uppercase code,
 * a logo URL, a drawable icon, and this currency's rate against a chosen base currency. Rates
 * exist only for EUR, USD and GBP, so both iconRes and getRateAgainst pick among those three and
 * fall back to USD for any other code. Equality and hashing depend on id alone.
 */
package com.fenbefen.wallet.model.drarera

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable
import app.settings.AppUtils
import com.fenbefen.wallet.android.R
import java.math.BigDecimal
import java.util.Locale

class Currency () : Parcelable
{
    @SerializedName("id")
    var id = ""
    @SerializedName("name")
    var name = ""
    @SerializedName("code")
    var code = ""
    @SerializedName("precision")
    var precision = 5
    @SerializedName("addressRegex")
    var addressRegex = ""
    @SerializedName("testnetAddressRegex")
    var testnetAddressRegex = ""
    @SerializedName("addressTagRegex")
    var addressTagRegex: String? = null
    @SerializedName("supportsAddressTag")
    var isSupportsAddressTag = false
    @SerializedName("supportsTestMode")
    var supportsTestMode = false
    @SerializedName("supportsLiveMode")
    var isSupportsLiveMode = false
    @SerializedName("eurRate")
    var eurRate: BigDecimal = BigDecimal.ZERO
    @SerializedName("usdRate")
    var usdRate: BigDecimal = BigDecimal.ZERO
    @SerializedName("gbpRate")
    var gbpRate: BigDecimal = BigDecimal.ZERO
    @SerializedName("type")
    var type = "fiat"
    @SerializedName("isSuspended")
    var isSuspended = false

    var label = ""

    val upperCode: String get()
    {
        return code.uppercase(Locale.getDefault())
    }

    val logoUrl: String get()
    {
        return AppUtils.buildLogoUrl(upperCode)
    }

    val iconRes: Int get()
    {
        // The code is uppercased and then lowercased, so "Gbp" becomes "gbp" and gives ic_gbp; an
        // empty or unknown code such as "jpy" gives ic_usd.
        val code = upperCode.lowercase(Locale.getDefault())

        return if ("eur" == code)
        {
            R.drawable.ic_eur
        }
        else if ("gbp" == code)
        {
            R.drawable.ic_gbp
        }
        else
        {
            R.drawable.ic_usd
        }
    }

    // Picks one of this currency's own rate fields by the base's code, so for a "gbp" base it
    // returns gbpRate, and for "jpy" it returns usdRate; an absent rate stays BigDecimal.ZERO.
    fun getRateAgainst(baseCurrency: Currency): BigDecimal
    {
        val code = baseCurrency.upperCode.lowercase(Locale.getDefault())

        return if ("eur" == code)
        {
            eurRate
        }
        else if ("gbp" == code)
        {
            gbpRate
        }
        else
        {
            usdRate
        }
    }

    // Two instances with the same id are equal even if their codes or rates differ, and two
    // default instances with empty ids are also equal; hashCode uses the same id to stay
    // consistent.
    override fun equals(other: Any?): Boolean
    {
        if (other !is Currency)
        {
            return false
        }

        return id == other.id
    }

    override fun hashCode(): Int
    {
        return id.hashCode()
    }

    override fun describeContents(): Int
    {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int)
    {
        out.writeInt(1)
    }

    /** Parcelable Creator */
    class Creator : Parcelable.Creator<Currency>
    {
        override fun createFromParcel(parcel: Parcel): Currency
        {
            parcel.readInt()

            return Currency()
        }

        override fun newArray(size: Int): Array<Currency?>
        {
            return arrayOfNulls(size)
        }
    }

    companion object
    {
        // @JvmField puts CREATOR on the class as a static field, where the Android Parcelable
        // machinery looks it up.
        @JvmField
        val CREATOR = Creator()
    }
}
