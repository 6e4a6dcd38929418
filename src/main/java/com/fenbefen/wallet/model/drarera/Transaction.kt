/*
 * Holds one DrareRa transaction as delivered in JSON, with helpers that reformat createdAt and
 * test the status. writeToParcel writes the twelve fields as strings in declaration order, with
 * amounts written through toPlainString. The Parcel constructor reads them back in that same
 * order, so the two lists must always change together. A null string read back becomes "" for text
 * fields or "0" for the required amounts, while a null quoteCurrencyAmount stays null.
 */
package com.fenbefen.wallet.model.drarera

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable
import com.soywiz.klock.jvm.toDateTime
import com.soywiz.klock.jvm.toDate
import dates.DateParser
import java.math.BigDecimal

data class Transaction
    (
    /** DrareRa identifier for the transaction */
    @SerializedName("id")
    val id: String,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("baseCurrencyAmount")
    val baseCurrencyAmount: BigDecimal,
    @SerializedName("quoteCurrencyAmount")
    val quoteCurrencyAmount: BigDecimal?,
    @SerializedName("feeAmount")
    val feeAmount: BigDecimal,
    /** Other fees */
    @SerializedName("extraFeeAmount")
    val extraFeeAmount: BigDecimal,

    @SerializedName("status")
    val status: String,
    @SerializedName("redirectUrl")
    val redirectUrl: String,
    @SerializedName("failureReason")
    val failureReason: String,

    /** Crypto transaction identifier e.g. Bitcoin transaction hash */
    @SerializedName("cryptoTransactionId")
    val cryptoTransactionId: String,
    @SerializedName("baseCurrencyId")
    val baseCurrencyId: String,
    @SerializedName("currencyId")
    val currencyId: String
)
    : Parcelable
{
    // Each readString must line up with the matching writeString below; reading a field out of
    // order would put a status into an amount and make BigDecimal throw.
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        BigDecimal(parcel.readString() ?: "0"),
        parcel.readString()?.let { BigDecimal(it) },
        BigDecimal(parcel.readString() ?: "0"),
        BigDecimal(parcel.readString() ?: "0"),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
                         )

    // DateParser parses the raw createdAt, the result goes through a java.util.Date into a klock
    // DateTime, and that is formatted with date and time to the second; createdDate uses the same
    // path with only the date.
    fun getCreatedAtFormatted(): String
    {
        return DateParser.parse(createdAt).toDate().toDateTime()
            .format("MM/dd/yyyy HH:mm:ss")
    }

    val createdDate: String get()
    {
        return DateParser.parse(createdAt).toDate().toDateTime()
            .format("MM/dd/yyyy")
    }

    // The check ignores case, so "FAILED" and "Failed" both count as failed.
    val isFailed: Boolean get()
    {
        return status.equals("failed", true)
    }

    override fun writeToParcel(parcel: Parcel, i: Int)
    {
        parcel.writeString(id)
        parcel.writeString(createdAt)
        parcel.writeString(baseCurrencyAmount.toPlainString())
        // A null quote amount is written as a null string, which the constructor's let turns back
        // into null.
        parcel.writeString(quoteCurrencyAmount?.toPlainString())
        parcel.writeString(feeAmount.toPlainString())
        parcel.writeString(extraFeeAmount.toPlainString())
        parcel.writeString(status)
        parcel.writeString(redirectUrl)
        parcel.writeString(failureReason)
        parcel.writeString(cryptoTransactionId)
        parcel.writeString(baseCurrencyId)
        parcel.writeString(currencyId)
    }

    override fun describeContents(): Int = 0

    // Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
    // requires.
    companion object CREATOR : Parcelable.Creator<Transaction>
    {
        override fun createFromParcel(parcel: Parcel): Transaction
        {
            return Transaction(parcel)
        }

        override fun newArray(size: Int): Array<Transaction?>
        {
            return arrayOfNulls(size)
        }
    }
}
