/*
 * Sends Tezos transfers for a wallet provider: send reads the account's counter, block header and
 * manager key through the channel, builds a transaction operation and, for an account without a
 * manager key, a reveal operation ahead of it. The operation is forged through the channel, the
 * forged bytes are signed by sign, and the signed operation is preapplied. The signed bytes are
 * then broadcast and wrapped in a BroadcastRecord. Both operation counters derive from the single
 * counter read, so they must be built after it. isActiveAccount and getDefaultFee do not take part
 * in this flow.
 */
package midas.chain.tezos

import bi.TezosChainConfig
import app.chain2.ChainConfig.isTestNet
import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import midas.base.http.withJsonDefaults
import midas.math.add
import midas.math.BIG_INT_ONE
import midas.math.BIG_INT_TWO
import midas.math.longToBigInteger
import hex.HexEncoder
import util.data.getString
import util.data.getOr
import java.math.BigInteger

// ============================================================================
// TezosChainService
// Handles the Tezos manager-op flow:
//   1. Fetch the counter, operation header and manager key
//   2. Build Transaction + optional Reveal operation
//   3. Forge, sign, preapply, broadcast
// ============================================================================
class TezosChainService(private val chain: TezosChainConfig) : BaseWalletProvider() {
    /**
     * Created on first use from getChain(). The same channel serves every RPC call here and is
     * also what getChannel returns.
     */
    val rpc by lazy { XTZChannel(getChain()) }

    override fun getChain(): TezosChainConfig = chain

    // -------------------------------------------------------------------------
    // isActiveAccount
    // Active = token balance greater than one
    // -------------------------------------------------------------------------
    override suspend fun isActiveAccount(address: String): Boolean {
        val token = rpc.fetchToken(address)
        // The comparison is strict, so a balance of exactly 1 counts as inactive.
        return token.balance > BIG_INT_ONE
    }

    override fun getDefaultFee(): BigInteger = longToBigInteger(257000L)

    // -------------------------------------------------------------------------
    // Result of signing forged operation bytes
    // -------------------------------------------------------------------------
    @Serializable
    data class SignResult(
        private val sBytes: String, private val edsig: String, private val hash: String
    ) {
        // edsig becomes the signature field of the preapplied operation, and sBytes becomes the
        // broadcast payload.
        fun getEdsig(): String = edsig

        fun getSBytes(): String = sBytes
    }

    // ==========================================================================
    // send
    // ==========================================================================
    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val address = rpc.privateToAddress(privateKey)
        val receiver = params.getString("receiver")
        val sequence = rpc.getSequence(address)
        val amount = params.getString("amount")
        val fee = params.getString("fee")
        // gas_limit and storage_limit fall back to fixed string defaults when the params map lacks
        // them. receiver, amount and fee have no fallback.
        val gasLimit = params.getOr("gas_limit", "10300")
        val storageLimit = params.getOr("storage_limit", "300")
        val header = rpc.getHeader()


        // Reveal handling: an unrevealed account sends a reveal first (counter + 1),
        // so the transaction then takes counter + 2

        val isRevealed = rpc.getManagerKey(address) != "null"
        // Example: with a sequence of 5, a revealed account's transaction uses counter 6. An
        // unrevealed account gives the reveal 6 and the transaction 7.
        val counter = sequence.add(if (isRevealed) BIG_INT_ONE else BIG_INT_TWO)

        val transaction = JsonObject(
            mapOf<String, JsonElement>(
                Pair("kind", JsonPrimitive("transaction")),
                Pair("amount", JsonPrimitive(amount)),
                Pair("source", JsonPrimitive(address)),
                Pair("destination", JsonPrimitive(receiver)),
                Pair("fee", JsonPrimitive(fee)),
                Pair("counter", JsonPrimitive(counter.toString())),
                Pair("gas_limit", JsonPrimitive(gasLimit)),
                Pair("storage_limit", JsonPrimitive(storageLimit)),
            ),
        )

        // When the account is already revealed, rpcOp still carries a "reveal" key, set to
        // JsonNull.
        val reveal = if (!isRevealed) {
            JsonObject(
                mapOf(
                    Pair("kind", JsonPrimitive("reveal")),
                    Pair("fee", JsonPrimitive(if (isTestNet()) "100000" else "1269")),
                    Pair("source", JsonPrimitive(address)),
                    Pair("public_key", JsonPrimitive(rpc.getPublicKey(privateKey))),
                    Pair("gas_limit", JsonPrimitive("10000")),
                    Pair("counter", JsonPrimitive(sequence.add(BIG_INT_ONE).toString())),
                    Pair("storage_limit", JsonPrimitive("0")),
                )
            )

        } else JsonNull

        val privKey = rpc.encodePrivateKey(privateKey)
        // This is the input to forgeOperation, not the operation that is submitted. It holds the
        // branch hash, the encoded private key and both operations.
        val rpcOp = JsonObject(
            mapOf(
                Pair("branch", JsonPrimitive(header.hash)),
                Pair("private_key", JsonPrimitive(privKey)),
                Pair("transaction", transaction),
                Pair("reveal", reveal),
            )
        )


        // The reveal must come before the transaction so the counters run in order. This reveal
        // takes its public key from generateEdPublicKey on the encoded key, while the reveal in
        // rpcOp uses getPublicKey on the raw key.
        val contents = if (isRevealed) JsonArray(
            listOf(transaction),
        ) else JsonArray(
            listOf(
                JsonObject(
                    mapOf(
                        Pair("kind", JsonPrimitive("reveal")),
                        Pair("fee", JsonPrimitive(if (isTestNet()) "100000" else "1269")),
                        Pair("source", JsonPrimitive(address)),
                        Pair("public_key", JsonPrimitive(rpc.generateEdPublicKey(privKey))),
                        Pair("gas_limit", JsonPrimitive("10000")),
                        Pair("counter", JsonPrimitive(sequence.add(BIG_INT_ONE).toString())),
                        Pair("storage_limit", JsonPrimitive("0"))
                    ),
                ),
                transaction,
            ),
        )

        // forgeOperation returns hex, which is decoded to bytes here. sign then encodes those
        // bytes back to hex for signHash.
        val signature = sign(privateKey, HexEncoder.decode(rpc.forgeOperation(rpcOp)))
        val signedOp = JsonObject(
            mapOf(
                Pair("branch", JsonPrimitive(header.hash)),
                Pair("protocol", JsonPrimitive(header.protocol)),
                Pair("signature", JsonPrimitive(signature.getEdsig())),
                Pair("contents", contents),
            ),
        )
        // The preapply result is not used. Because the call comes first, an exception here stops
        // the broadcast from running.
        rpc.preapplyOperations(signedOp)
        val transaction1 = RawTransaction(signature.getSBytes())

        // The broadcast sends the signed bytes from SignResult, not the signedOp JSON.
        return BroadcastRecord(transaction1, rpc.broadcast(transaction1.data))
    }

    override fun getChannel(): XTZChannel = rpc

    /**
     * The raw key is encoded before signing. The reply from signHash is turned into text and
     * decoded as SignResult JSON with the default Json settings, so that reply must contain
     * sBytes, edsig and hash.
     */
    fun sign(privateKey: String, opbytes: ByteArray): SignResult = withJsonDefaults(Json).decodeFromString<SignResult>(
        deserializer = SignResult.serializer(),
        string = rpc.signHash(
            privateKey = rpc.encodePrivateKey(privateKey),
            message = HexEncoder.encode(opbytes),
        ).toString()
    )

}
