/*
 * Carries a customer's payment profile mapped by Gson from JSON; every field is nullable and
 * defaults to null, so any subset of keys can be absent, and toString replaces the data-class
 * default with a hand-written one.
 */
package app.payment

import com.google.gson.annotations.SerializedName
import drarera.BillingAddress

data class Profile (
        @SerializedName("id")
        val id: String? = null,

        @SerializedName("externalCustomerId")
        val externalCustomerId: String? = null,

        @SerializedName("firstName")
        val firstName: String? = null,

        @SerializedName("lastName")
        val lastName: String? = null,

        @SerializedName("email")
        val email: String? = null,

        @SerializedName("walletAddress")
        val walletAddress: String? = null,

        @SerializedName("phoneNumber")
        val phoneNumber: String? = null,

        @SerializedName("dateOfBirth")
        val dateOfBirth: String? = null,

        @SerializedName("address")
        val address: BillingAddress? = null
) {
    /**
     * Prints every field, including email, phone and date of birth.
     */
    override fun toString(): String {
        // Fields appear in constructor order; a null value prints as the text null, and address
        // uses BillingAddress's own toString.
        return "Profile(id=$id, externalCustomerId=$externalCustomerId, firstName=$firstName, " +
                "lastName=$lastName, email=$email, walletAddress=$walletAddress, " +
                "phoneNumber=$phoneNumber, dateOfBirth=$dateOfBirth, address=$address)"
    }

}
