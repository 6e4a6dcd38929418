/*
 * Pairs a token with an address and carries two mutable UI flags.
 */
package wallet.model

import com.fenbefen.wallet.model.crypto.Token

data class FioWallet(
    val token: Token,
    var address: String) {


    /**
     * enabled and selected are declared in the body, so data-class equality and copy ignore them.
     */
    var enabled = false
    var selected = false
}
