/*
 * Carries encrypted bytes, their IV and a timestamp, and converts them to and from Gson JSON
 * wrapped in Base64.
 */
package app.crypto2

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.nio.charset.Charset

class EncryptedModel(
    @SerializedName(alternate = ["b"], value = "data")
    val data: ByteArray,
    @SerializedName(alternate = ["c"], value = "iv")
    val iv: ByteArray,
    @SerializedName(alternate = ["d"], value = "lastUpdate")
    private val lastUpdate: Long
) {
    companion object {
        fun fromBase64Json(src: String): EncryptedModel {
            // Encoding and decoding both use the platform default charset, so the two sides must
            // agree on it.
            return Gson().fromJson(String(Base64.decode(src, Base64.DEFAULT), Charset.defaultCharset()),
                EncryptedModel::class.java)
        }
    }

    fun toBase64String(): String {
        // Base64.DEFAULT breaks long output into lines, and the decoder in fromBase64Json accepts
        // those line breaks.
        return Base64.encodeToString(Gson().toJson(this).toByteArray(Charset.defaultCharset()), Base64.DEFAULT)
    }

    override fun toString(): String {
        return "EncryptedModel(data='${Base64.encodeToString(data, Base64.DEFAULT)}', iv='${Base64.encodeToString(iv, Base64.DEFAULT)}', lastUpdate=$lastUpdate)"
    }
}
