/*
 * Serializable currency entry whose JSON "name" key fills upperName.
 */
package midas.service.jalveno

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val fullName: String = "",
    val enabled: Boolean = false,
    val extraIdName: String? = null,
    val image: String = ""
) {
    @SerialName("name")
    var upperName: String = ""
        get() = field.uppercase(Locale.getDefault())
        private set
}
