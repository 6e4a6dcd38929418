package app.payment

import com.google.gson.annotations.SerializedName

/** A country the DrareRa on-ramp lists for a customer's address, with its states if it has any. */
data class Country(
    @SerializedName("name")
    val name: String = "",

    @SerializedName("code")
    val code: String = "",

    @SerializedName("states")
    var states: List<State>? = null,

    @SerializedName("isSupported")
    val isSupported: Boolean = false
) {
    data class State(
        @SerializedName("name")
        val name: String = "",

        @SerializedName("code")
        val code: String = "",

        @SerializedName("isAvailable")
        val isAvailable: Boolean = false
    )
}
