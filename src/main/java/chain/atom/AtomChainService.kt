package chain.atom

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import java.math.BigInteger
import midas.math.fromInt
import util.data.getOrNull
import util.data.getString

/**
 * Cosmos Hub: transfers are signed by the native channel (account number and sequence read fresh
 * from the node) and posted to the REST endpoint by AtomChannel.
 */
class AtomChainService(private val chain: AtomChainConfig) : BaseWalletProvider() {

    /**
     * Built on the first getChannel call and reused afterwards.
     */
    @get:JvmName("channelLazy")
    private val channel by lazy { AtomChannel(chain) }

    override fun getChain(): AtomChainConfig = chain

    override fun getChannel(): AtomChannel = channel

    /**
     * 5000 uatom, i.e. 0.005 ATOM.
     */
    override fun getDefaultFee(): BigInteger = fromInt(5000)

    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val receiver = params.getString("receiver")
        val amount = params.getString("amount")
        val fee = params.getString("fee")
        // A missing options map or memo entry signs an empty memo.
        val options = params["options"] as? HashMap<String, Any>
        val memo = options?.getOrNull("memo") ?: ""
        val signed = channel.sign(privateKey, memo, receiver, amount, fee)
        // The signed body is broadcast as is, and the same text goes into the record.
        val rawTx = RawTransaction(signed.data)
        return BroadcastRecord(rawTx, channel.broadcast(rawTx.data))
    }
}
