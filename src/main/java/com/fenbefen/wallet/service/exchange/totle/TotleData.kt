/*
 * Gson models for a swap quote. A SwapDetail holds its rates and an ordered list of typed
 * transactions, and each TransactionDetail can convert itself into an EthereumTransaction.
 */
package com.fenbefen.wallet.service.exchange.totle

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep
import midas.chain.eth.EthereumTransaction
import java.math.BigInteger

class TotleData {

  @Keep
  class SwapDetail {
    var id: String = ""
    var transactions
      : List<Transaction> = listOf()
    var rate: BigInteger = BigInteger.ZERO
    var guaranteedRate: BigInteger =
        BigInteger.ZERO
  }

  @Keep
  class Transaction(
    val type: String,
    val tx : TransactionDetail
  )

  @Keep
  class TransactionDetail(
    val from: String,
    val to: String,
    val data: String,
    @field:SerializedName(value = "gas", alternate = ["gasLimit"])
    var gas:String,
    var gasPrice:String,
    val value: String,
    val nonce: String
  ) {

    /**
     * Every string field is parsed as a decimal number, so any empty, hex-prefixed or otherwise
     * non-numeric value throws NumberFormatException here.
     */
    fun toEthereumTransaction(): EthereumTransaction {
      return EthereumTransaction(
          from,
          to,
          nonce.toLong(),
          BigInteger(value),
          BigInteger(gasPrice),
          gas.toLong(),
          data,
      )
    }
  }
}
