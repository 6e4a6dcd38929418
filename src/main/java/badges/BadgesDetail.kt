package badges

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class BadgesDetail(
    @SerializedName("badges")
    val badges :Chain,
    @SerializedName("image")
    val image :String,
    @SerializedName("status")
    val isAchieved :Boolean,
    @SerializedName("require_value")
    val require :BigDecimal,
    @SerializedName("current_value")
    val current :BigDecimal,
    @SerializedName("level")
    val level :String,
    @SerializedName("des")
    val description:String,
    @Transient var groupName: String = "")
