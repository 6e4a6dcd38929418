package midas.chain.tezos

import bi.TezosChainConfig
import app.config.isTestNet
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
import midas.math.getOne
import midas.math.getTwo
import midas.math.longToBigInteger
import hex.HexEncoder as HexDecoder
import hex.HexEncoder
import util.data.getString
import util.data.getStringOr
import java.math.BigInteger

// ============================================================================
// TezosChainService
// Handles the Tezos manager-op flow:
//   1. Fetch the counter, operation header and manager key
//   2. Build Transaction + optional Reveal operation
//   3. Forge, sign, preapply, broadcast
// ============================================================================
class TezosChainService(private val chain: TezosChainConfig) : BaseWalletProvider() {
    val rpc by lazy { XTZChannel(getChain()) }

    override fun getChain(): TezosChainConfig = chain

    // -------------------------------------------------------------------------
    // isActiveAccount
    // Active = token balance greater than one
    // -------------------------------------------------------------------------
    override suspend fun isActiveAccount(address: String): Boolean {
        val token = rpc.fetchToken(address)
        return token.balance > getOne()
    }

    override fun getDefaultFee(): BigInteger = longToBigInteger(257000L)

    // -------------------------------------------------------------------------
    // Result of signing forged operation bytes
    // -------------------------------------------------------------------------
    @Serializable
    data class SignResult(
        private val sBytes: String, private val edsig: String, private val hash: String
    ) {
        fun getEdsig(): String = edsig

        fun getSBytes(): String = sBytes
    }

    // ==========================================================================
    // send
    // ==========================================================================
    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val address = rpc.exportWif(privateKey)
        val receiver = getString(params, "receiver")
        val sequence = rpc.getSequence(address)
        val amount = getString(params, "amount")
        val fee = getString(params, "fee")
        val gasLimit = getStringOr(params, "gas_limit", "10300")
        val storageLimit = getStringOr(params, "storage_limit", "300")
        val header = rpc.getHeader()


        // Reveal handling: an unrevealed account sends a reveal first (counter + 1),
        // so the transaction then takes counter + 2

        val isRevealed = rpc.getManagerKey(address) != "null"
        val counter = add(sequence, if (isRevealed) getOne() else getTwo())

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

        val reveal = if (!isRevealed) {
            JsonObject(
                mapOf(
                    Pair("kind", JsonPrimitive("reveal")),
                    Pair("fee", JsonPrimitive(if (isTestNet()) "100000" else "1269")),
                    Pair("source", JsonPrimitive(address)),
                    Pair("public_key", JsonPrimitive(rpc.getPublicKey(privateKey))),
                    Pair("gas_limit", JsonPrimitive("10000")),
                    Pair("counter", JsonPrimitive(add(sequence, getOne()).toString())),
                    Pair("storage_limit", JsonPrimitive("0")),
                )
            )

        } else JsonNull

        val privKey = rpc.getPrivateKey(privateKey)
        val rpcOp = JsonObject(
            mapOf(
                Pair("branch", JsonPrimitive(header.getHash())),
                Pair("private_key", JsonPrimitive(privKey)),
                Pair("transaction", transaction),
                Pair("reveal", reveal),
            )
        )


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
                        Pair("counter", JsonPrimitive(add(sequence, getOne()).toString())),
                        Pair("storage_limit", JsonPrimitive("0"))
                    ),
                ),
                transaction,
            ),
        )

        val signature = sign(privateKey, HexDecoder.decode(rpc.forgeOperation(rpcOp)))
        val signedOp = JsonObject(
            mapOf(
                Pair("branch", JsonPrimitive(header.getHash())),
                Pair("protocol", JsonPrimitive(header.getProtocol())),
                Pair("signature", JsonPrimitive(signature.getEdsig())),
                Pair("contents", contents),
            ),
        )
        rpc.preapplyOperations(signedOp)
        val transaction1 = RawTransaction(signature.getSBytes())

        return BroadcastRecord(transaction1, rpc.broadcast(transaction1.data))
    }

    override fun getChannel(): XTZChannel = rpc

    fun sign(privateKey: String, opbytes: ByteArray): SignResult = withJsonDefaults(Json).decodeFromString<SignResult>(
        deserializer = SignResult.serializer(),
        string = rpc.signHash(
            wif = rpc.getPrivateKey(privateKey),
            hash = HexEncoder.encode(opbytes),
        ).toString()
    )

}
