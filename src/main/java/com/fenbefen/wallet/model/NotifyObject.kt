/*
 * Models a notification that is stored in Realm and passed between Android components as a
 * Parcelable. It can be built from defaults, from a parcel, or from a JSON payload. Each companion
 * helper opens the default Realm instance to delete a record by id, read a stored read flag, or
 * list records newest first. The JSON constructor copies the read value of any stored record with
 * the same id, so a notification received again keeps its read state.
 */
package com.fenbefen.wallet.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import com.fenbefen.wallet.screen.notify.NotifyType
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class NotifyObject(
        @PrimaryKey var id: Int = 0,
        var author: String = "",
        var title: String = "",
        var message: String = "",
        var time: Long = 0,
        var read: Int = 1,
        var groupType: String = NotifyType.MIDAS.getTypeName()
) : RealmObject(), Parcelable {

    /**
     * Not persisted and not parcelled, so a copy made from a parcel always starts unselected.
     */
    @Ignore
    var isSelected = false
    
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the reads in createFromParcel exactly.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(author)
        out.writeString(title)
        out.writeString(message)
        out.writeLong(time)
        out.writeInt(read)
        out.writeString(groupType)
    }

    constructor(notifyObj: JsonObject): this() {
        id = notifyObj["id"].asInt
        title = notifyObj["title"].asString
        message = notifyObj["body"].asString
        groupType = notifyObj["groupType"].asString
        // timestamp arrives in seconds, stored in milliseconds
        time = notifyObj["timestamp"].asLong * 1000
        // An id not yet stored yields 0 here, not the constructor default of 1.
        read = getReadById(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotifyObject> = object : Parcelable.Creator<NotifyObject> {
            override fun createFromParcel(source: Parcel): NotifyObject {
                // Reads follow writeToParcel's order. The non-null assertions hold because every
                // string field is non-null when written.
                return NotifyObject(
                        source.readInt(),
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readLong(),
                        source.readInt(),
                        source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<NotifyObject?> {
                return arrayOfNulls(size)
            }
        }

        fun deleteById(id: Int) {
            val realm = Realm.getDefaultInstance()
            // Deletion needs a write transaction, which executeTransaction provides.
            realm.executeTransaction { removeById(id, it) }
            realm.close()
        }

        private fun removeById(id: Int, realm: Realm) {
            realm.where(NotifyObject::class.java)
                    .equalTo("id", id)
                    .findFirst()?.deleteFromRealm()
        }

        fun listByGroupType(type: NotifyType): List<NotifyObject> {
            val realm = Realm.getDefaultInstance()
            val query = realm.where(NotifyObject::class.java)
            // ALL skips the filter and matches every record.
            if (type != NotifyType.ALL) {
                query.equalTo("groupType", type.getTypeName())
            }
            val notifyObjects = query.findAll()
            // Copies the results into a new list ordered newest first.
            return notifyObjects.sortedWith(TimeDescendingComparator())
        }

        fun getReadById(id: Int): Int {
            val realm = Realm.getDefaultInstance()
            val notifyObject = realm?.where(NotifyObject::class.java)
                    ?.equalTo("id", id)
                    ?.findFirst()
            // A missing record counts as 0.
            val read = notifyObject?.read ?: 0
            realm?.close()
            return read
        }

        private class TimeDescendingComparator : Comparator<NotifyObject> {
            override fun compare(o1: NotifyObject, o2: NotifyObject): Int {
                // Arguments are swapped, so time 2000 sorts before 1000.
                return compareValues(o2.time, o1.time)
            }
        }
    }
}
