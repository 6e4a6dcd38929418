/*
 * Gson-mapped badge group with a name, an image, a total and its badge details.
 */
package badges

import com.google.gson.annotations.SerializedName

data class BadgesGroup(
    @SerializedName("name")
    val name :String,
    @SerializedName("image")
    val image :String,
    @SerializedName("total")
    val total :Int,
    @SerializedName("badges")
    val badgesList :List<BadgesDetail>)
