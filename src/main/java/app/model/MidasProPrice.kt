package app.model

/**
 * One pro-version price plan offered by the server: its id and type, the amount to pay, a
 * description and the token it is paid in.
 */
data class MidasProPrice(
    val id: Int,
    val type: Int,
    val amount: Int,
    val description: String,
    val token: String,
)
