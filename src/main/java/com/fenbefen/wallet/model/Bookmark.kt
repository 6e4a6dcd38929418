/*
 * Browser bookmark stored in Realm that can also be passed between components as a Parcelable. Its
 * identity is createdAt, which is the primary key, defaults to the creation time in milliseconds,
 * and alone decides equals and hashCode. Each companion lookup opens the default Realm, copies the
 * first match out as an unmanaged object, and closes the instance.
 */
package com.fenbefen.wallet.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Bookmark(
    var url: String = "",
    var name: String = "",
    var favicon: String = "",
    var chain: String = "",
    @PrimaryKey var createdAt: Long = System.currentTimeMillis()
) : RealmObject(), Parcelable {

    override fun equals(other: Any?): Boolean {
        // Two bookmarks with the same createdAt are equal even if url or name differ.
        return other != null && other is Bookmark && createdAt == other.createdAt
    }

    override fun hashCode(): Int {
        return createdAt.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(name)
        dest.writeString(favicon)
        dest.writeString(chain)
        dest.writeLong(createdAt)
    }

    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Bookmark> = object : Parcelable.Creator<Bookmark> {
            // Reads in the order writeToParcel wrote; the non-null fields make the !! checks hold.
            override fun createFromParcel(source: Parcel): Bookmark = Bookmark(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readLong()
            )

            override fun newArray(size: Int): Array<Bookmark?> = arrayOfNulls(size)
        }

        fun findByUrl(url: String): Bookmark? =
            Realm.getDefaultInstance().use {
                // copyFromRealm detaches the result so it stays usable after use closes the Realm;
                // returns null with no match, and the first row when several match.
                it.where(Bookmark::class.java).equalTo("url", url).findFirst()?.let { b -> it.copyFromRealm(b) }
            }

        fun findByUrlAndChain(url: String, chain: String): Bookmark? =
            Realm.getDefaultInstance().use {
                it.where(Bookmark::class.java).equalTo("url", url).equalTo("chain", chain).findFirst()?.let { b -> it.copyFromRealm(b) }
            }

        fun findByCreatedAt(createdAt: Long): Bookmark? =
            Realm.getDefaultInstance().use {
                it.where(Bookmark::class.java).equalTo("createdAt", createdAt).findFirst()?.let { b -> it.copyFromRealm(b) }
            }

    }
}
