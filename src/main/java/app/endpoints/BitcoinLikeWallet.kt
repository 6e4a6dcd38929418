/*
 * Supplies the chain-specific parts a NetworkWallet needs for a Bitcoin-like chain. Fee estimates
 * come from two estimatefee GET requests. Balances, history, UTXOs and broadcasting come from the
 * ITrezor implementations, and fetchUtxos, fetchToken and signTransaction route to them.
 */
package app.endpoints

import app.chain4.AddressFormat
import app.chain4.FeeData
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.ChainInfo
import kotlin.math.pow
import kotlin.math.roundToLong
import midas.base.http.getDouble
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.UTXO
import midas.math.longToBigInteger
import util.fee.pickFee
import midas.base.http.asJsonObject

abstract class BitcoinLikeWallet(
    chain: ChainInfo,
    addressFormat: String = AddressFormat.default()
) : NetworkWallet(chain), ITrezor {

    override val derivationPath: String = addressFormat

    override suspend fun getPlanResult(): FeeData {
        val btcFeeInfo = getRequest("/api/v2/estimatefee/5")
        // The returned double is scaled by 10^decimals, divided by 1000 and rounded; for example,
        // 0.0002 with 8 decimals gives 20000 / 1000 = 20.
        val result = (btcFeeInfo.asJsonObject().getDouble("result") * 10.0.pow(chainInfo.decimals) / 1000).roundToLong()
        val economyFee = result.longToBigInteger()
        val btcFeeInfo2 = getRequest("/api/v2/estimatefee/2")
        val result2 = (btcFeeInfo2.asJsonObject().getDouble("result") * 10.0.pow(chainInfo.decimals) / 1000).roundToLong()
        val stdFee = result2.longToBigInteger()
        // The /5 result is the first fee, and the second is whatever pickFee chooses between it
        // and the /2 result.
        return FeeData(economyFee, pickFee(economyFee, stdFee))
    }

    /**
     * No signing happens here; the already signed data is broadcast as it is.
     */
    override suspend fun signTransaction(signedTx: String): BroadcastResponse {
        return broadcast(signedTx)
    }

    override suspend fun getAllTransaction(
        address: String,
        contract: Token,
        limit: Int,
        offset: Int,
    ): List<Transaction> {
        // The super<ITrezor> qualifier selects ITrezor's implementation of these members.
        return super<ITrezor>.getAllTransaction(address, contract, limit, offset)
    }

    override suspend fun getChainBalance(address: String): Token = super<ITrezor>.getChainBalance(address)

    override suspend fun broadcast(raw: String): BroadcastResponse = super<ITrezor>.broadcast(raw)

    override suspend fun getUTXOs(address: String): List<UTXO> = super<ITrezor>.getUTXOs(address)

    override suspend fun fetchUtxos(address: String): List<UTXO> {
        return getUTXOs(address)
    }

    override suspend fun fetchToken(address: String): Token {
        return getChainBalance(address)
    }
}
