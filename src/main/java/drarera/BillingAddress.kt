package drarera

import com.google.gson.annotations.SerializedName

/** The address of a DrareRa customer's profile (app.payment.Profile). */
data class BillingAddress(
    @SerializedName("street")
    val street: String? = null,

    @SerializedName("town")
    val town: String? = null,

    @SerializedName("postCode")
    val postCode: String? = null,

    @SerializedName("country")
    val country: String? = null,

    @SerializedName("state")
    val state: String? = null
)
