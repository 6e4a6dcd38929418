/*
 * Gson-mapped badges reply: a score plus the badge groups.
 */
package badges

import com.google.gson.annotations.SerializedName

data class BadgesResponse(
    @SerializedName("score")
    val score:Int,
    @SerializedName("badges")
    val data:List<BadgesGroup>)
