package com.fenbefen.wallet.model.drarera

import serialization.FieldName
import android.os.Parcel
import android.os.Parcelable
import com.soywiz.klock.a_2
import dates.DateParser
import java.math.BigDecimal

data class Transaction
    (
    /** DrareRa identifier for the transaction */
    @FieldName("id")
    val id: String,
    @FieldName("createdAt")
    val createdAt: String,
    @FieldName("baseCurrencyAmount")
    val baseCurrencyAmount: BigDecimal,
    @FieldName("quoteCurrencyAmount")
    val quoteCurrencyAmount: BigDecimal?,
    @FieldName("feeAmount")
    val feeAmount: BigDecimal,
    /** Other fees */
    @FieldName("extraFeeAmount")
    val extraFeeAmount: BigDecimal,

    @FieldName("status")
    val status: String,
    @FieldName("redirectUrl")
    val redirectUrl: String,
    @FieldName("failureReason")
    val failureReason: String,

    /** Crypto transaction identifier e.g. Bitcoin transaction hash */
    @FieldName("cryptoTransactionId")
    val cryptoTransactionId: String,
    @FieldName("baseCurrencyId")
    val baseCurrencyId: String,
    @FieldName("currencyId")
    val currencyId: String
)
    : Parcelable
{
    // Reads fields in the same order writeToParcel writes them. Any change on one side must be
    // mirrored on the other.
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        BigDecimal(parcel.readDouble()),
        BigDecimal(parcel.readDouble()),
        BigDecimal(parcel.readDouble()),
        BigDecimal(parcel.readDouble()),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
                         )

    // Parses createdAt with DateParser and formats it with month first, e.g. 03/14/2021 09:05:00.
    fun getCreatedAtFormatted(): String
    {
        return a_2.s(DateParser.parse(createdAt).toDate())
            .h("MM/dd/yyyy HH:mm:ss")
    }

    fun getCreatedDate(): String
    {
        // Same parse as getCreatedAtFormatted, but keeps only the date part, e.g. 03/14/2021.
        return a_2.s(DateParser.parse(createdAt).toDate())
            .h("MM/dd/yyyy")
    }

    fun isFailed(): Boolean
    {
        // The status comparison ignores case, so "FAILED" and "Failed" also count.
        return status.equals("failed", true)
    }

    override fun writeToParcel(parcel: Parcel, i: Int)
    {
        parcel.writeString(id)
        parcel.writeString(createdAt)
        parcel.writeDouble(baseCurrencyAmount.toDouble())
        parcel.writeDouble(quoteCurrencyAmount?.toDouble() ?: 0.0)
        parcel.writeDouble(feeAmount.toDouble())
        parcel.writeDouble(extraFeeAmount.toDouble())
        parcel.writeString(status)
        parcel.writeString(redirectUrl)
        parcel.writeString(failureReason)
        parcel.writeString(cryptoTransactionId)
        parcel.writeString(baseCurrencyId)
        parcel.writeString(currencyId)
    }

    override fun describeContents(): Int = 0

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
