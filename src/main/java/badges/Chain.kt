package badges

import com.google.gson.annotations.SerializedName

/**
 * The badge a [BadgesDetail] entry belongs to, as the server names it under "badges": its id and
 * display name.
 */
data class Chain(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
) : java.io.Serializable
