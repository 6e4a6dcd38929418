/*
 * Writes a nullable JSONObject to a Parcel as an int flag (0 or 1), followed by the object's
 * string form when the flag is 1. readJson reads the same sequence, so the two must stay in step.
 */
package app.settings

import android.os.Parcel
import org.json.JSONObject

object JsonParcelHelper {

    fun readJson(parcel: Parcel): JSONObject? {
        return when (parcel.readInt()) {
            0 -> null
            else -> parcel.readString()?.let(::JSONObject)
        }
    }

    fun JSONObject?.writeJson(parcel: Parcel, flags: Int) {
        when (this) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeString(this.toString())
            }
        }
    }

}
