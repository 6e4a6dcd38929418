// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: the multi-chain JSON signer entry point.
package wallet.core.jni

import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.TransactionEncoder

/**
 * Channel.call takes {"chain", "method", "data"} and answers {"payload", "errorMessage"} (the
 * same values also under "data" and "error"). Keys, addresses and message signatures are real
 * for the chains ChainKeys names (BIP39/BIP32/SLIP-10, secp256k1, secp256r1, ed25519); Ethereum
 * family "sign" gives a real EIP-155 raw transaction, Bitcoin family "sign" a real legacy transaction
 * (BitcoinSigner) over the "plan" below. Every other chain transaction ("sign",
 * "send", "claim", "plan", "forgeOperationList", ...) is a stand-in computed from the request:
 * the canonical request JSON (without the key) followed by a signature over its SHA-256.
 */
object Channel {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    @JvmStatic
    fun call(input: String): String {
        return try {
            val request = json.parseToJsonElement(input).jsonObject
            val chain = request.str("chain")
            val method = request.str("method")
            reply(dispatch(chain, method, request["data"] ?: JsonNull), "")
        } catch (thrown: Throwable) {
            val e = (thrown as? java.lang.reflect.InvocationTargetException)?.targetException ?: thrown
            reply(JsonNull, e.message ?: e.toString())
        }
    }

    private fun reply(payload: JsonElement, error: String): String = JsonObject(
        mapOf(
            "payload" to payload, "errorMessage" to JsonPrimitive(error),
            "data" to payload, "error" to JsonPrimitive(error)
        )
    ).toString()

    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""

    private fun JsonObject.int(key: String, default: Int): Int = str(key).toIntOrNull() ?: default

    private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

    /** A decimal or 0x-hex integer; blank, null or a fraction part reads as 0 / is dropped. */
    private fun JsonObject.big(key: String): BigInteger {
        val s = str(key).trim()
        return when {
            s.isEmpty() -> BigInteger.ZERO
            s.startsWith("0x") || s.startsWith("0X") -> if (s.length == 2) BigInteger.ZERO else BigInteger(s.substring(2), 16)
            else -> s.toBigDecimalOrNull()?.toBigInteger() ?: BigInteger.ZERO
        }
    }

    private fun text(value: String): JsonElement = JsonPrimitive(value)

    private fun dispatch(chain: String, method: String, data: JsonElement): JsonElement {
        if (chain == "HASH_CHANNEL") return text(hash(method, (data as? JsonPrimitive)?.content ?: data.toString()))
        if (method == "encodeAbi" || method == "decodeAbi" || method == "decodeOutputAbi") {
            // The app's own ABI handler (EthCall over EthereumAbiFunction/Encoder) does this work; it
            // is looked up at run time so this library stand-in does not compile against app code.
            val ethCall = Class.forName("midas.channel.EthCall")
            val handler = ethCall.getField("INSTANCE").get(null)
            val out = ethCall.getMethod("call", String::class.java, JsonObject::class.java).invoke(handler, method, data.jsonObject) as String
            return if (out.startsWith("[") || out.startsWith("{")) json.parseToJsonElement(out) else text(out)
        }
        val d = data as? JsonObject ?: JsonObject(emptyMap())
        when (method) {
            "generateMnemonic" -> return text(ChainKeys.generateMnemonic(d.int("strength", 128)))
            "isValidMnemonic" -> return JsonPrimitive(ChainKeys.isValidMnemonic(d.str("mnemonic")))
        }
        val spec = ChainKeys.spec(chain)
        val wifVersion = d.str("wifVersion").toIntOrNull()?.takeIf { it >= 0 }
        return when (method) {
            "mnemonicToPrivateKey" -> {
                val key = ChainKeys.derive(spec, d.str("mnemonic"), d.str("passphrase"), d.str("derivationPath"))
                text(ChainKeys.formatPrivateKey(spec, key, d.str("privateKeyOutputFormat").ifBlank { "hex" }, wifVersion))
            }
            "privateToPublicKey" -> text(ChainKeys.publicKeyText(spec, key(spec, d)))
            "privateToAddress" -> text(
                ChainKeys.address(spec, key(spec, d), d.str("hrp"), d.int("p2pkh", -1), d.str("addressOutputFormat"))
            )
            "isValidPrivateKey" -> JsonPrimitive(runCatching { key(spec, d) }.isSuccess)
            "isValidAddress" -> JsonPrimitive(
                ChainKeys.isValidAddress(spec, d.str("address"), d.str("hrp"), d.int("p2pkh", -1), d.int("p2sh", -1))
            )
            "formatAddress" -> text(ChainKeys.formatAddress(spec, d.str("address"), d.str("addressOutputFormat")))
            "formatPrivateKey" -> text(
                ChainKeys.formatPrivateKey(spec, key(spec, d), d.str("privateKeyOutputFormat").ifBlank { "hex" }, wifVersion)
            )
            "signMessage" -> if (spec.scheme == Scheme.TEZOS) signTezos(key(spec, d), ChainKeys.unhex(d.str("message")))
            else text(signMessage(spec, key(spec, d), d.str("message"), prefixed = true))
            "signHashedMessage" -> text(signMessage(spec, key(spec, d), d.str("message"), prefixed = false))
            "generateEDPK" -> text(ChainKeys.edpk(ChainKeys.parsePrivateKey(spec, d.str("private_key"))))
            "ecKeyPair" -> ChainKeys.factomEcPair(ChainKeys.parsePrivateKey(spec, d.str("private_key"))).let { (priv, pub) ->
                JsonObject(mapOf("private_key" to text(priv), "public_key" to text(pub)))
            }
            "estimateFee" -> text(estimateFactomFee(d))
            "plan" -> plan(d)
            "forgeOperationList" -> text(ChainKeys.hex(canonical(d).toByteArray(Charsets.UTF_8)))
            "decryptContent" -> openContent(spec, d)
            "peggedNewTx", "peggedNewConvert" -> standInSign(spec, d).let { signed ->
                JsonObject(mapOf(
                    "commit" to signed.getValue("message"),
                    "reveal" to text(ChainKeys.hex(canonical(d).toByteArray(Charsets.UTF_8))),
                    "tx_id" to signed.getValue("tx_id")
                ))
            }
            "sign" -> if (spec.scheme == Scheme.EVM && chain.uppercase() != "VET") signEvm(d)
            else if (chain.uppercase() == "EOS") signEos(spec, d)
            else if (spec.scheme == Scheme.NANO_STAND_IN) signNano(spec, d, ChainKeys.nanoPublicKey(d.str("recipient_address")))
            else if (chain.uppercase() == "FIO") signFio(spec, d)
            else if (spec.scheme == Scheme.BITCOIN) BitcoinSigner.sign(spec, d, plan(d) as JsonObject, d.str("private_key"))
            else if (spec.scheme == Scheme.LISK) signLisk(spec, d)
            else standInSign(spec, factomKind(spec, method, d))
            "confirmReceive" -> signNano(spec, d, ChainKeys.unhex(d.str("link_block")))
            else -> if (d.containsKey("private_key")) standInSign(spec, factomKind(spec, method, d))
            else throw IllegalArgumentException("Unsupported method $method for chain $chain")
        }
    }

    /** The request's key: "privateKey" (WalletChannel calls) or "private_key" (chain calls). */
    private fun key(spec: ChainSpec, d: JsonObject): ByteArray =
        ChainKeys.parsePrivateKey(spec, d.str("privateKey").ifBlank { d.str("private_key") })

    private fun hash(method: String, value: String): String {
        fun bytesOf(v: String) = if (v.isNotEmpty() && ChainKeys.isHex(v)) ChainKeys.unhex(v) else v.toByteArray(Charsets.UTF_8)
        val digest = when (method) {
            "sha256" -> Hash.sha256(bytesOf(value))
            "keccak256" -> Hash.keccak256(bytesOf(value))
            "base64_sha256" -> Hash.sha256(java.util.Base64.getMimeDecoder().decode(value))
            else -> throw IllegalArgumentException("Unsupported hash $method")
        }
        return ChainKeys.hex(digest)
    }

    private fun messageBytes(message: String): ByteArray =
        if (message.startsWith("0x") && ChainKeys.isHex(message)) ChainKeys.unhex(message) else message.toByteArray(Charsets.UTF_8)

    /**
     * Ethereum family: "signMessage" (BaseChannel.signHash) signs the keccak-256 of the hex bytes
     * as given (EthSigner has put the personal-message prefix in front already) and gives
     * r||s||recovery id (0/1), to which EthSigner adds 27; "signHashedMessage" signs a 32-byte hash
     * as given (other lengths are keccak-hashed first) and gives 0x r||s||v with v 27/28. Other
     * chains: SHA-256 of the message (or the 32-byte hash as given), hex signature.
     */
    private fun signMessage(spec: ChainSpec, key: ByteArray, message: String, prefixed: Boolean): String {
        val raw = if (!prefixed && ChainKeys.isHex(message) && message.isNotEmpty()) ChainKeys.unhex(message) else messageBytes(message)
        if (spec.scheme == Scheme.EVM) {
            val pair = ECKeyPair.create(BigInteger(1, key))
            if (prefixed) {
                val sig = Sign.signMessage(ChainKeys.unhex(message), pair, true)
                return ChainKeys.hex(sig.r + sig.s + byteArrayOf((sig.v[0] - 27).toByte()))
            }
            val sig = Sign.signMessage(if (raw.size == 32) raw else Hash.keccak256(raw), pair, false)
            return "0x" + ChainKeys.hex(sig.r + sig.s + sig.v)
        }
        val toSign = when {
            spec.curve == KeyCurve.ED25519 -> raw
            !prefixed && raw.size == 32 -> raw
            else -> Hash.sha256(raw)
        }
        return ChainKeys.hex(ChainKeys.sign(spec, key, toSign))
    }

    /** Real EIP-155 signing (legacy transaction) of the BaseEthChannel "sign" request. */
    private fun signEvm(d: JsonObject): JsonElement {
        val credentials = Credentials.create(ECKeyPair.create(BigInteger(1, ChainKeys.parsePrivateKey(ChainKeys.spec("ETH"), d.str("private_key")))))
        val data = d.str("data").let { if (it.isBlank() || it == "0x") "" else it }
        val tx = RawTransaction.createTransaction(
            d.big("nonce"), d.big("gas_price"), d.big("gas_limit"), d.str("to_address"), d.big("amount"), data
        )
        val chainId = d.big("chain_id").toLong()
        val signed = if (chainId > 0) TransactionEncoder.signMessage(tx, chainId, credentials)
        else TransactionEncoder.signMessage(tx, credentials)
        return JsonObject(mapOf(
            "message" to text("0x" + ChainKeys.hex(signed)),
            "tx_id" to text("0x" + ChainKeys.hex(Hash.keccak256(signed)))
        ))
    }

    /** Request JSON with sorted keys and without any private key, so equal requests give equal text. */
    private fun canonical(e: JsonElement): String = when (e) {
        is JsonObject -> e.entries.filter { !it.key.contains("private", ignoreCase = true) && it.key != "privateKey" }
            .sortedBy { it.key }
            .joinToString(",", "{", "}") { JsonPrimitive(it.key).toString() + ":" + canonical(it.value) }
        is JsonArray -> e.joinToString(",", "[", "]") { canonical(it) }
        else -> e.toString()
    }

    /**
     * Stand-in transaction for chains without a served signer: message = hex of the canonical
     * request JSON followed by the chain key's signature over its SHA-256 (no signature when the
     * request has no key); tx_id = hex SHA-256 of those bytes.
     */
    private fun standInSign(spec: ChainSpec, d: JsonObject): JsonObject {
        val body = canonical(d).toByteArray(Charsets.UTF_8)
        val keyText = d.str("private_key").ifBlank { d.str("privateKey") }
        val signature = if (keyText.isBlank()) ByteArray(0) else {
            val key = ChainKeys.parsePrivateKey(spec, keyText)
            val digest = Hash.sha256(body)
            ChainKeys.sign(spec, key, digest)
        }
        val raw = body + signature
        return JsonObject(mapOf(
            "message" to text(ChainKeys.hex(raw)),
            "tx_id" to text(ChainKeys.hex(Hash.sha256(raw)))
        ))
    }

    /**
     * A Factoid transaction carries its signer's public key (the RCD) and, here, the kind of
     * transaction the call names ("sign", "burn", "buyEC").
     */
    private fun factomKind(spec: ChainSpec, method: String, d: JsonObject): JsonObject =
        if (spec.scheme != Scheme.FACTOM || !d.containsKey("private_key")) d
        else JsonObject(d + mapOf(
            "method" to text(method),
            "signer_public_key" to text(ChainKeys.hex(ChainKeys.publicKey(spec, ChainKeys.parsePrivateKey(spec, d.str("private_key")))))
        ))

    /**
     * Lisk (LskChannel.sign): message is the ed25519 signature over the SHA-256 of the canonical
     * request (amount, recipient_id, timestamp), tx_id the transaction id (the first 8 bytes of the
     * SHA-256 of request and signature, little-endian, in decimal).
     */
    private fun signLisk(spec: ChainSpec, d: JsonObject): JsonObject {
        val body = canonical(d).toByteArray(Charsets.UTF_8)
        val signature = ChainKeys.sign(spec, ChainKeys.parsePrivateKey(spec, d.str("private_key")), Hash.sha256(body))
        val id = BigInteger(1, Hash.sha256(body + signature).copyOfRange(0, 8).reversedArray()).toString()
        return JsonObject(mapOf("message" to text(ChainKeys.hex(signature)), "tx_id" to text(id)))
    }

    /**
     * EOS (EOSChannel.sign): the transaction (actions, block reference, chain id) packed as its
     * canonical JSON and signed over the SHA-256 of the packed bytes; the message is the packed
     * transaction and tx_id the push_transaction body EOSChannel.broadcast posts: the signature
     * (SIG_K1_ and hex r||s||recovery id) with the packed transaction.
     */
    private fun signEos(spec: ChainSpec, d: JsonObject): JsonObject {
        val packed = canonical(d).toByteArray(Charsets.UTF_8)
        val signature = ChainKeys.sign(spec, ChainKeys.parsePrivateKey(spec, d.str("private_key")), Hash.sha256(packed))
        val push = JsonObject(mapOf(
            "signatures" to JsonArray(listOf(text("SIG_K1_" + ChainKeys.hex(signature)))),
            "compression" to text("none"),
            "packed_context_free_data" to text(""),
            "packed_trx" to text(ChainKeys.hex(packed))
        ))
        return JsonObject(mapOf("message" to text(ChainKeys.hex(packed)), "tx_id" to text(push.toString())))
    }

    /**
     * Tezos: the forged operation bytes signed with ed25519 over blake2b-256 of the watermark 0x03
     * and the bytes, answered as the JSON TezosChainService reads: sBytes (the bytes and the
     * signature, what is injected), edsig (the signature in Base58Check) and the operation hash.
     */
    private fun signTezos(key: ByteArray, op: ByteArray): JsonObject {
        val sig = ChainKeys.sign(ChainKeys.spec("XTZ"), key, ChainKeys.blake2b(byteArrayOf(3) + op, 32))
        fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        return JsonObject(mapOf(
            "sBytes" to text(ChainKeys.hex(op + sig)),
            "edsig" to text(Base58.encode(b(9, 245, 205, 134, 18) + sig)),
            "hash" to text(Base58.encode(b(5, 116) + ChainKeys.blake2b(op + sig, 32)))
        ))
    }

    /**
     * Nano: a state block (send: the link is the recipient's public key; receive: the pending
     * block's hash) signed with the account's ed25519 key over the block hash; message is the
     * block hash and tx_id the signature, which NanoChannel broadcasts with the block.
     */
    private fun signNano(spec: ChainSpec, d: JsonObject, link: ByteArray): JsonObject {
        val key = key(spec, d)
        val hash = ChainKeys.nanoBlockHash(ChainKeys.publicKey(spec, key), d.str("parent_block"),
            d.str("account_representative"), BigInteger(d.str("new_balance")), link)
        return JsonObject(mapOf(
            "message" to text(ChainKeys.hex(hash).uppercase()),
            "tx_id" to text(ChainKeys.hex(ChainKeys.sign(spec, key, hash)).uppercase())
        ))
    }

    /**
     * UTXO plan: inputs are all "utxos". The fee is byte_fee per estimated byte (10 + 148 per input
     * + 34 per output, two outputs) or, without byte_fee (Cardano), 155381 + 44 per estimated byte.
     */
    private fun plan(d: JsonObject): JsonElement {
        val utxos = (d["utxos"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val total = utxos.fold(BigInteger.ZERO) { acc, u -> acc + u.big("amount") }.toLong()
        val size = 10L + 148L * utxos.size + 34L * 2
        val fee = if (d.containsKey("byte_fee")) d.big("byte_fee").toLong() * size else 155381L + 44L * size
        val useMax = d.bool("use_max_amount")
        val amount = if (useMax) maxOf(0L, total - fee) else d.big("amount").toLong()
        val change = if (useMax) 0L else maxOf(0L, total - amount - fee)
        return JsonObject(mapOf(
            "amount" to JsonPrimitive(amount),
            "available_amount" to JsonPrimitive(total),
            "change" to JsonPrimitive(change),
            "fee" to JsonPrimitive(fee)
        ))
    }

    /** Factoid fee in factoshis: 12 entry credits (one input, one output, one signature) at ec_rate. */
    private fun estimateFactomFee(d: JsonObject): String = d.big("ec_rate").multiply(BigInteger.valueOf(12)).toString()

    /**
     * FIO content sealing stand-in: the content XOR a SHA-256 key stream seeded from the ECDH secret
     * (secp256k1) of one side's private key and the other side's FIO public key, so either side
     * opens what the other sealed for it. Sealed content is Base64.
     */
    private fun seal(spec: ChainSpec, privateKey: String, publicKey: String, content: ByteArray): ByteArray {
        val curve = org.bouncycastle.asn1.sec.SECNamedCurves.getByName("secp256k1")
        val point = Base58.decodeNoCheck(publicKey.removePrefix(spec.prefix))?.takeIf { it.size == 37 }
            ?: throw IllegalArgumentException("Invalid public key $publicKey")
        val shared = curve.curve.decodePoint(point.copyOfRange(0, 33))
            .multiply(BigInteger(1, ChainKeys.parsePrivateKey(spec, privateKey))).normalize()
        var block = Hash.sha256(shared.affineXCoord.encoded)
        val stream = ByteArray(content.size)
        for (i in content.indices) {
            if (i % 32 == 0 && i > 0) block = Hash.sha256(block)
            stream[i] = block[i % 32]
        }
        return ByteArray(content.size) { (content[it].toInt() xor stream[it].toInt()).toByte() }
    }

    /** "decryptContent": the sealed content opened with the reader's key and the sender's public key, as its JSON. */
    private fun openContent(spec: ChainSpec, d: JsonObject): JsonElement {
        val opened = seal(spec, d.str("private_key"), d.str("public_key"), java.util.Base64.getDecoder().decode(d.str("content")))
        return Json.parseToJsonElement(String(opened, Charsets.UTF_8)) as? JsonObject
            ?: throw IllegalArgumentException("The content does not open with this key")
    }

    /**
     * FIO (FioChainService.broadcast): a fund request's details are sealed for the payer (whose key
     * is payer_fio_address) and an OBT record's for the payee (payee_fio_address) into "content";
     * the request is then packed and signed as EOS's, and the message is the push_transaction body
     * FIOChannel.broadcast posts.
     */
    private fun signFio(spec: ChainSpec, d: JsonObject): JsonObject {
        val details = listOf("payer_public_address", "payee_public_address", "amount", "chain_code", "token_code", "obt_id", "memo", "hash", "offline_url")
        val reader = mapOf("newfundsrequest" to "payer_fio_address", "recordobt" to "payee_fio_address")[d.str("command")]
        val tx = reader?.let {
            val content = JsonObject(d.filterKeys { it in details }).toString().toByteArray(Charsets.UTF_8)
            val sealed = java.util.Base64.getEncoder().encodeToString(seal(spec, d.str("private_key"), d.str(reader), content))
            JsonObject(d.filterKeys { it !in details } + ("content" to text(sealed)))
        } ?: d
        val signed = signEos(spec, tx)
        return JsonObject(mapOf("message" to signed.getValue("tx_id"), "tx_id" to signed.getValue("message")))
    }
}
