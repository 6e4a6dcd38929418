// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: the
// Bitcoin-family transaction signer behind Channel "sign" (BTC, OMNI, LTC, DOGE, DASH, BCH, ZEC, XZC,
// DIVI, QTUM), a real legacy transaction in Bitcoin's format with P2PKH inputs, through bitcoinj.
package wallet.core.jni

import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptBuilder

internal object BitcoinSigner {
    private val params = MainNetParams.get()

    /** The output script of a Base58Check address of the chain: P2SH for its p2sh version byte(s), else P2PKH. */
    fun script(spec: ChainSpec, address: String, p2sh: Int): Script {
        val raw = Base58.decodeCheck(address.trim())
        val n = spec.p2pkh.size
        require(raw != null && raw.size == n + 20) { "Invalid address $address" }
        val version = raw.copyOfRange(0, n)
        val hash = raw.copyOfRange(n, raw.size)
        val isP2sh = version.contentEquals(spec.p2sh) || (n == 1 && p2sh >= 0 && version[0] == p2sh.toByte())
        return if (isP2sh) ScriptBuilder.createP2SHOutputScript(hash) else ScriptBuilder.createP2PKHOutputScript(hash)
    }

    /** Omni Layer "simple send" (class C): "omni", version 0, type 0, property id, amount in its base units. */
    private fun omniPayload(propertyId: Long, amount: BigInteger): ByteArray =
        "omni".toByteArray() + ByteArray(4) + BigInteger.valueOf(propertyId).toByteArray().takeLast(4).toByteArray().let { ByteArray(4 - it.size) + it } +
            amount.toByteArray().takeLast(8).toByteArray().let { ByteArray(8 - it.size) + it }

    /**
     * Spends every UTXO of the request with the key's P2PKH script: [plan]'s amount to to_address
     * (an Omni send: the OP_RETURN payload of token_amount of token_id, then the amount as the
     * receiver's reference output), the plan's change back to the key's address, the rest as fee.
     * Refused ("invalid amount!") when the inputs cannot pay amount and fee.
     */
    fun sign(spec: ChainSpec, d: JsonObject, plan: JsonObject, keyText: String): JsonObject {
        val amount = plan.getValue("amount").jsonPrimitive.long
        val change = plan.getValue("change").jsonPrimitive.long
        val fee = plan.getValue("fee").jsonPrimitive.long
        val total = plan.getValue("available_amount").jsonPrimitive.long
        if (amount <= 0 || amount + fee > total) throw IllegalArgumentException("invalid amount!")
        val key = ECKey.fromPrivate(ChainKeys.parsePrivateKey(spec, keyText), true)
        val own = ScriptBuilder.createP2PKHOutputScript(key)
        val p2sh = (d["p2sh"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val receiver = script(spec, (d["to_address"] as JsonPrimitive).content, p2sh)
        val tokenId = (d["token_id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: -1
        val tx = Transaction(params)
        if (tokenId >= 0) {
            if (change > 0) tx.addOutput(Coin.valueOf(change), own)
            val tokenAmount = (d["token_amount"] as? JsonPrimitive)?.content?.toBigIntegerOrNull() ?: BigInteger.ZERO
            tx.addOutput(Coin.ZERO, ScriptBuilder.createOpReturnScript(omniPayload(tokenId, tokenAmount)))
            tx.addOutput(Coin.valueOf(amount), receiver)
        } else {
            tx.addOutput(Coin.valueOf(amount), receiver)
            if (change > 0) tx.addOutput(Coin.valueOf(change), own)
        }
        (d["utxos"] as? JsonArray).orEmpty().map { it as JsonObject }.forEach { u ->
            val outPoint = TransactionOutPoint(params, u.getValue("index").jsonPrimitive.long, Sha256Hash.wrap(u.getValue("hash").jsonPrimitive.content))
            tx.addInput(TransactionInput(params, tx, ByteArray(0), outPoint, Coin.valueOf(u.getValue("amount").jsonPrimitive.content.toLong())))
        }
        for (i in 0 until tx.inputs.size) {
            val signature = tx.calculateSignature(i, key, own, Transaction.SigHash.ALL, false)
            tx.getInput(i.toLong()).scriptSig = ScriptBuilder.createInputScript(signature, key)
        }
        return JsonObject(mapOf(
            "message" to JsonPrimitive(ChainKeys.hex(tx.bitcoinSerialize())),
            "tx_id" to JsonPrimitive(tx.txId.toString()),
            "fee" to JsonPrimitive(fee)
        ))
    }
}
