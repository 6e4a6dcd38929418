package app.payment

import a9.c_2
import ig.z

class PaymentCard {

    @c_2("id")
    var id: String = ""
        private set

    @c_2("expiryMonth")
    private var expiryMonth: Int = 1

    @c_2("expiryYear")
    private var expiryYear: Int = 1970

    @c_2("brand")
    var brand: String = "visa"
        private set

    @c_2("lastDigits")
    var lastDigits: String = ""
        private set

    @c_2("customerId")
    private var customerId: String = ""

    /**
     * Any brand that fails this check gets the mastercard logo.
     */
    fun getLogoUrl(): String =
        if (brand.z("Visa", true)) {
            "https://images.example/logo/cards/visa.png"
        } else {
            "https://images.example/logo/cards/mastercard.png"
        }

    /**
     * Equality and hash use id alone, so cards sharing an id match even if other fields differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is PaymentCard && id == other.id
    }

    override fun hashCode() = id.hashCode()
}
