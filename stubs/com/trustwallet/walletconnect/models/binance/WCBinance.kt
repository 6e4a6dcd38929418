// Stand-in for com.trustwallet.walletconnect (wallet-connect-kotlin): the Binance Chain orders a
// dApp asks to sign (bnb_sign). Fields stay in key order: the order's JSON is what gets signed.
package com.trustwallet.walletconnect.models.binance

import com.google.gson.annotations.SerializedName

open class WCBinanceOrder<T>(
    @SerializedName("account_number") val accountNumber: String,
    @SerializedName("chain_id") val chainId: String,
    val data: String?,
    val memo: String?,
    val msgs: List<T>,
    val sequence: String,
    val source: String
)

class WCBinanceTradeOrder(
    accountNumber: String, chainId: String, data: String?, memo: String?, msgs: List<Message>,
    sequence: String, source: String
) : WCBinanceOrder<WCBinanceTradeOrder.Message>(accountNumber, chainId, data, memo, msgs, sequence, source) {
    data class Message(
        val id: String,
        val ordertype: Int,
        val price: Long,
        val quantity: Long,
        val sender: String,
        val side: Int,
        val symbol: String,
        val timeinforce: Int
    )
}

class WCBinanceCancelOrder(
    accountNumber: String, chainId: String, data: String?, memo: String?, msgs: List<Message>,
    sequence: String, source: String
) : WCBinanceOrder<WCBinanceCancelOrder.Message>(accountNumber, chainId, data, memo, msgs, sequence, source) {
    data class Message(val refid: String, val sender: String, val symbol: String)
}

/** A market symbol such as "BNB_BTCB-1DE": the coins before and after '_', without their suffix. */
data class WCBinanceTradePair(val from: String, val to: String) {
    companion object {
        fun from(symbol: String): WCBinanceTradePair? {
            val pair = symbol.split("_")
            if (pair.size < 2) return null
            return WCBinanceTradePair(pair[0].substringBefore("-"), pair[1].substringBefore("-"))
        }
    }
}

data class WCBinanceOrderSignature(val signature: String, val publicKey: String)
