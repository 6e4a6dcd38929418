/*
 * Pairs a token with an action string as one value with data-class equality.
 */
package app.token

import com.fenbefen.wallet.model.crypto.Token

data class CustomTokenEvent(val token: Token, val action: String)
