/*
 * Gson-mapped badge with its image, level, description and progress, given as a current and a
 * required value. JSON status maps to achieved, and groupName is not read from JSON, so it stays
 * empty unless it is set.
 */
package badges

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class BadgesDetail(
    @SerializedName("badges")
    val badges :Chain,
    @SerializedName("image")
    val image :String,
    @SerializedName("status")
    val achieved :Boolean,
    @SerializedName("require_value")
    val requireValue :Int,
    @SerializedName("current_value")
    val currentValue :Int,
    @SerializedName("level")
    val level :String,
    @SerializedName("des")
    val description:String,
    var groupName: String = "") : java.io.Serializable
