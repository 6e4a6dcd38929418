/*
 * Maps bridge networks and orders onto known tokens, falling back to the network name or an empty
 * logo when no token matches.
 */
package app.swap.history

import com.fenbefen.wallet.model.crypto.Token
import midas.service.binancebridge.Network
import midas.service.binancebridge.Order
import wallet.model.PaymentRequest

fun Network.getTokenName(): String {
    val myToken = Token.findByCode(this.name)
    return myToken?.name ?: this.name
}

fun Network.getTokenLogo(): String {
    val myToken = Token.findByCode(this.name)
    return myToken?.logo ?: ""
}

fun Order.toSwapOrder(): PaymentRequest? {
    // Returns null unless the order is waiting and a token matches both its symbol and its deposit
    // network.
    if (!isWaiting) return null
    val token = Token.findBySymbolAndChain(symbol, depositNetwork) ?: return null

    return PaymentRequest(token, depositAddress).apply {
        amount = depositAmount
        memo = depositAddressLabel
    }
}
