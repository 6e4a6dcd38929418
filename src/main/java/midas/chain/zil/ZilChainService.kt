package midas.chain.zil

import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import midas.chain.eth.EthSigner
import midas.chain.eth.EthereumTransaction
import util.data.getBigIntegerOrNull
import util.data.getLongOrNull
import util.data.getOr
import util.data.getString

/**
 * Zilliqa: the EVM-style signer's fee and address handling, with ZILChannel talking to the
 * Zilliqa JSON-RPC node and the viewblock explorer. A transfer is signed and created through
 * ZILChannel.transfer (the node's CreateTransaction), not sent as an EVM raw transaction.
 */
class ZilChainService(chain: ZilChainConfig) : EthSigner(chain) {
    /**
     * Built on the first getBaseChannel call and reused afterwards.
     */
    private val channel by lazy { ZILChannel(chain) }

    override fun getBaseChannel(): ZILChannel = channel

    /** The send screen's transfer map: receiver and amount in Qa, "fee" the gas limit, options' gasPrice. */
    override suspend fun send(privateKey: String, transfer: HashMap<String, Any>): BroadcastRecord {
        val options = transfer["options"] as? HashMap<String, Any>
        val tx = EthereumTransaction(
            null, transfer.getString("receiver"), options?.getLongOrNull("nonce"),
            transfer.getOr("amount", "0").toBigInteger(),
            options?.getBigIntegerOrNull("gasPrice") ?: channel.getGasPrice(),
            transfer.getLongOrNull("fee") ?: channel.estimateGas(HashMap()).toLong()
        )
        return BroadcastRecord(RawTransaction(""), channel.transfer(privateKey, tx))
    }
}
