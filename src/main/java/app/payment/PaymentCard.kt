/*
 * Holds a payment card deserialized by Gson; outside code can only read its public fields, and
 * equality and hashing use id alone.
 */
package app.payment

import com.google.gson.annotations.SerializedName
import kotlin.text.equals

class PaymentCard {

    @SerializedName("id")
    var id: String = ""
        private set

    @SerializedName("expiryMonth")
    private var expiryMonth: Int = 1

    @SerializedName("expiryYear")
    private var expiryYear: Int = 1970

    @SerializedName("brand")
    var brand: String = "visa"
        private set

    @SerializedName("lastDigits")
    var lastDigits: String = ""
        private set

    @SerializedName("customerId")
    private var customerId: String = ""

    /**
     * Any brand other than Visa, case-insensitive, gets the Mastercard logo.
     */
    val logoUrl: String get() =
        if (brand.equals("Visa", true)) {
            "https://images.example/logo/cards/visa.png"
        } else {
            "https://images.example/logo/cards/mastercard.png"
        }

    /**
     * Two cards with the same id are equal even if their other fields differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is PaymentCard && id == other.id
    }

    override fun hashCode() = id.hashCode()
}
