/*
 * Holds a user's spin, prize and invite counters, codes and flags parsed from JSON. It exposes
 * read access to some of them and write access to the spin total and the double-prize flag. All
 * ten fields move through a Parcel in one fixed order. The double-prize flag is stored as an int,
 * with 1 meaning true.
 */
package com.fenbefen.wallet.model.lucky

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable

class LuckyUser(private var userId: Int?, @SerializedName("device_id") private var deviceId: String?, @SerializedName("invite_code") private var inviteCode: String?,
                @SerializedName("total_spin") private var totalSpin: Int, @SerializedName("total_prize") private var totalPrize: Int, @SerializedName("total_invite") private var totalInvite: Int,
                @SerializedName("invited_code") private var invitedCode: String?, @SerializedName("free_spin") private var freeSpin: Int,
                @SerializedName("admod") private var admod: Int, @SerializedName("is_double_prize") private var isDoublePrize: Int) : Parcelable {

    fun getAdmod() = admod

    fun getFreeSpin() = freeSpin

    fun getInviteCode() = inviteCode

    fun getInvitedCode() = invitedCode

    fun getTotalSpin() = totalSpin

    /**
     * Only exactly 1 reads as true; 0 or any other value, such as 2, reads as false.
     */
    fun isDoublePrize() = isDoublePrize == 1

    /**
     * Stores true as 1 and false as 0, matching what isDoublePrize tests.
     */
    fun setDoublePrize(value: Boolean) {
        isDoublePrize = when (value) {
            true -> 1
            else -> 0
        }
    }

    fun setTotalSpin(value: Int) {
        totalSpin = value
    }

    /**
     * userId is read with readValue because it is a nullable Int that readInt cannot represent.
     * The remaining reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue records the value's type along with it, so a null userId comes back as null
        // in the Parcel constructor.
        parcel.writeValue(userId)
        parcel.writeString(deviceId)
        parcel.writeString(inviteCode)
        parcel.writeInt(totalSpin)
        parcel.writeInt(totalPrize)
        parcel.writeInt(totalInvite)
        parcel.writeString(invitedCode)
        parcel.writeInt(freeSpin)
        parcel.writeInt(admod)
        parcel.writeInt(isDoublePrize)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<LuckyUser> {
        override fun createFromParcel(parcel: Parcel): LuckyUser {
            return LuckyUser(parcel)
        }

        override fun newArray(size: Int): Array<LuckyUser?> {
            return arrayOfNulls(size)
        }
    }
}
