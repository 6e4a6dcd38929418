/*
 * Address-book entry stored in Realm, keyed by time, that can also be passed as a Parcelable. The
 * companion returns every contact saved for a given chain.
 */
package com.fenbefen.wallet.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ContactObject(
    var name: String = "",
    var address: String = "",
    var chain: String = "",
    @PrimaryKey var time: Long = 0
) : RealmObject(), Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(address)
        dest.writeString(chain)
        dest.writeLong(time)
    }

    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContactObject> = object : Parcelable.Creator<ContactObject> {
            override fun createFromParcel(source: Parcel): ContactObject = ContactObject(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readLong()
            )

            override fun newArray(size: Int): Array<ContactObject?> = arrayOfNulls(size)
        }

        fun findByChain(chain: String): List<ContactObject> {
            val realm: Realm = Realm.getDefaultInstance()!!
            // Unlike Bookmark's lookups, this returns managed live results rather than a copy.
            // They stay valid only while this Realm instance is open and must be read on the
            // thread that opened it.
            return realm.where(ContactObject::class.java)
                .equalTo("chain", chain).findAll()
        }
    }
}
