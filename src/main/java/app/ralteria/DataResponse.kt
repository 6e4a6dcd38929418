package app.ralteria

import com.google.gson.annotations.SerializedName

/**
 * The envelope of Ralteria's list responses: the items sit under "data", and a response without
 * them reads as an empty list.
 */
class DataResponse<T>(
    @SerializedName("data")
    val data: List<T> = emptyList()
)
