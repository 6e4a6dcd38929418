package midas.chain.eth

import java.math.BigInteger
import midas.math.longToBigInteger
import midas.math.multiply

/**
 * Modal class which represent Ethereum Transaction
 *
 * @param from Source address
 * @param to Destination address
 * @param nonce No. of transaction done from some address
 * @param amount Amount send to another address
 * @param gasPrice Gas price
 * @param gasLimit Gas limit
 * @param data Call data
 */
data class EthereumTransaction(
    val from: String?,
    val to: String,
    val nonce: Long?,
    var amount: BigInteger,
    var gasPrice: BigInteger,
    var gasLimit: Long,
    val data: String = "",
) {
    /**
     * It returns fees for the transaction
     */
    fun getFee(): BigInteger {
        // The fee is gas price times gas limit. For example, a gasPrice of 20 and a gasLimit of
        // 21000 give 420000, in the same unit as gasPrice.
        return multiply(gasPrice, longToBigInteger(gasLimit))
    }
}
