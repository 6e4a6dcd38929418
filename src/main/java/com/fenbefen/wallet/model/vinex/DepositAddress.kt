/*
 * Carries a deposit address and its tag, built by Gson from JSON or rebuilt from a Parcel. Both
 * fields can only be set through the constructor, and equality covers both fields.
 */
package com.fenbefen.wallet.model.vinex

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable

class DepositAddress(
        address: String = "",
        tag: String = "") : Parcelable {

    /**
     * Setters are private, so code outside the class reads but cannot reassign; Gson still writes
     * the field by reflection.
     */
    @SerializedName("address")
    var address: String = address
            private set

    @SerializedName("tag")
    var tag: String = tag
            private set

    /**
     * Reads address then tag, the order writeToParcel writes them, and turns a null string into
     * "".
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(tag)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DepositAddress> {
        override fun createFromParcel(parcel: Parcel): DepositAddress {
            return DepositAddress(parcel)
        }

        override fun newArray(size: Int): Array<DepositAddress?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Two instances are equal only when both address and tag match, keeping equals consistent with
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DepositAddress) return false

        if (address != other.address) return false
        if (tag != other.tag) return false

        return true
    }

    /**
     * Folds tag into the address hash with the usual 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + tag.hashCode()
        return result
    }

    override fun toString(): String {
        return "DepositAddress(address=$address, tag=$tag)"
    }


}
