package app.payment

import a9.c_2
import drarera.BillingAddress

/**
 * Every field is nullable and defaults to null, so a partial record is valid.
 */
data class Profile2 (
        @c_2("id")
        val id: String? = null,

        @c_2("externalCustomerId")
        val externalCustomerId: String? = null,

        @c_2("firstName")
        val firstName: String? = null,

        @c_2("lastName")
        val lastName: String? = null,

        @c_2("email")
        val email: String? = null,

        @c_2("walletAddress")
        val walletAddress: String? = null,

        @c_2("phoneNumber")
        val phoneNumber: String? = null,

        @c_2("dateOfBirth")
        val dateOfBirth: String? = null,

        @c_2("address")
        val address: BillingAddress? = null
) {
    /**
     * Names the type Profile, not Profile2, and prints every field, including email, phone and
     * date of birth.
     */
    override fun toString(): String {
        return "Profile(id=$id, externalCustomerId=$externalCustomerId, firstName=$firstName, " +
                "lastName=$lastName, email=$email, walletAddress=$walletAddress, " +
                "phoneNumber=$phoneNumber, dateOfBirth=$dateOfBirth, address=$address)"
    }

}
