/*
 * Makes every fee estimate from the base wallet, which works through an OmniChannel for this
 * config, larger by a fixed 546.
 */
package chain.btc.omni

import app.endpoints.BaseChainWallet
import java.math.BigInteger
import java.util.HashMap

class OmniChainService(chain: OmniChainConfig) : BaseChainWallet(OmniChannel(chain)) {

    private val dustFee = BigInteger("546")

    override suspend fun estimateFee(options: HashMap<String, Any>): BigInteger {
        val baseFee = super.estimateFee(options)
        return baseFee + dustFee
    }
}
