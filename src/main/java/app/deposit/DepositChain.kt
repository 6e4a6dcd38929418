/*
 * Holds one chain's deposit address plus flags recording whether it was requested and loaded.
 */
package app.deposit

import com.fenbefen.wallet.model.vinex.DepositAddress

class DepositChain(
    var chain: String,
    val blockchainId: String,
    var blockchainName: String
) {
    var depositAddress = DepositAddress()
    var isAddressRequested: Boolean = false
    var isAddressLoaded: Boolean = false

}
