/*
 * Signs and sends Ethereum-style transactions and messages for a wallet provider. The actual
 * hashing, signing, nonce and gas lookup and broadcasting are delegated to a BaseEthChannel that
 * each subclass supplies. signTxBytes adds the personal-message prefix and the message length,
 * then hands the bytes to signBytes. handleMessage dispatches a dapp payload by name, either to
 * personal-message signing or to a sign-and-broadcast loop with nonce retries. send builds a
 * native or token transfer, and parseMessage turns a payload into display data, filling zero gas
 * price, gas limit and nonce from the channel.
 */
package midas.chain.eth

import hex.HexEncoder
import io.ktor.utils.io.core.toByteArray
import java.math.BigInteger
import kotlinx.serialization.json.jsonPrimitive
import midas.math.getZero
import midas.math.longToBigInteger
import midas.math.parseDecimal
import midas.math.parseHexOrZero
import midas.math.toPrefixedHexString
import midas.base.http.getFirstNonBlankString
import midas.base.http.getString
import midas.base.http.parseJson
import midas.base.http.parseObject
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import midas.base.model.Token
import app.chain4.MessageResponse
import app.chain4.Signature
import util.data.getBigIntegerOrNull
import util.data.getLongOrNull
import util.data.getOr
import util.data.hashMapFrom
import util.data.getString
import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import app.wallet.bridge.WalletConfig

/**
 * Subclasses only provide getBaseChannel; every chain operation below goes through it.
 */
abstract class EthSigner(private val chain: WalletConfig) : BaseWalletProvider() {
  override fun getChain(): WalletConfig {
    return chain
  }

  override fun getChannel(): BaseEthChannel {
    return getBaseChannel()
  }

  /**
   * The prefix starts with the 0x19 byte, and signTxBytes appends the message length after it.
   */
  private val messagePrefix = "\u0019Ethereum Signed Message:\n"

  /**
   * Open so a subclass can sign under a different prefix while reusing signTxBytes.
   */
  open fun getMessagePrefix(): String {
    return messagePrefix
  }

  abstract fun getBaseChannel(): BaseEthChannel

  /** Signs the message bytes as they are (see signBytes). */
  fun signMessage(privateKey: String, message: ByteArray): ByteArray = signBytes(privateKey, message, null)

  /** Signs the message under the Ethereum personal-message prefix (see signTxBytes). */
  fun signPersonalMessage(privateKey: String, message: ByteArray): ByteArray = signTxBytes(privateKey, message, null)

  override fun signBytes(
    privateKey: String,
    txn: ByteArray,
    extra: HashMap<String, Any>?
  ): ByteArray {
    // No hashing happens here: the bytes are hex-encoded and passed to the channel's signHash
    // unchanged, and the hex result is decoded back to bytes.
    val sigBytes =
      HexEncoder.decode(getBaseChannel().signHash(privateKey, HexEncoder.encode(txn)))
    return Signature.fromBytes(sigBytes).toByteArray(27)
  }

  override fun signTxBytes(
    privateKey: String,
    txn: ByteArray,
    extra: HashMap<String, Any>?
  ): ByteArray {
    // The length is written as decimal text of the byte count. For example, a 32-byte message
    // becomes the prefix, then "32", then the 32 bytes.
    val prefixedTxn = (this.getMessagePrefix() + txn.size).toByteArray() + txn
    return this.signBytes(privateKey, prefixedTxn, extra)
  }

  override suspend fun handleMessage(
    privateKey: String,
    payload: MessagePayload,
    extra: HashMap<String, Any>?
  ): MessageResponse {
    if (payload.name == "signPersonalMessage") {
      // The payload data is a JSON string literal holding hex, and the content call strips the
      // quotes before decoding.
      val msg = parseJson(payload.data).jsonPrimitive.content
      val signRet =
        signPersonalMessage(privateKey, HexEncoder.decode(msg))
      return MessageResponse(data = HexEncoder.toHexString(signRet))
    } else if (payload.name == "signTransaction") {
      val json = parseObject(payload.data)
      val from = getString(json, "from")
      val to = getString(json, "to")
      val data = getString(json, "data")
      val value = parseHexOrZero(getString(json, "value"))
      val gasPrice = parseHexOrZero(getString(json, "gasPrice"))
      val gasLimit = parseHexOrZero(getString(json, "gas"))
      val gas = gasLimit.toLong()
      // A nonce in extra overrides the one in the payload, and a missing payload nonce is read as
      // zero.
      var nonce = extra?.getLongOrNull("nonce") ?: parseHexOrZero(getString(json, "nonce")).toLong()
      var retryCount = 1
      // Retry with a freshly fetched nonce while the node reports it as too low
      while (true) {
        // The counter starts at 1 and is raised before each attempt. Attempts at counts 2 to 5
        // refetch the nonce and retry, and a failure at count 6 throws. That allows at most five
        // attempts.
        retryCount++
        try {
          val tx = getBaseChannel().signTransaction(
            privateKey,
            EthereumTransaction(
              from,
              to,
              nonce,
              value,
              gasPrice,
              gas,
              data
            )
          )
          return MessageResponse(data = getBaseChannel().broadcast(tx).txHash)
        } catch (e: Exception) {
          // Only this exact message triggers a retry; every other exception is rethrown unchanged.
          if (e.message == "nonce too low") {
            nonce = getBaseChannel().getNonce(from)
            if (retryCount > 5) throw Exception("Can not broadcast transaction")
          } else {
            throw e
          }
        }
      }
    } else {
      // Unknown names throw here, whereas parseMessage returns empty data for them.
      throw Exception("Not supported message payload: ${payload.name}")
    }
  }

  override suspend fun send(privateKey: String, transfer: HashMap<String, Any>): BroadcastRecord {
    // The sender is derived from the private key rather than read from the transfer map.
    val from = getBaseChannel().privateToAddress(privateKey)
    val receiver = transfer.getString("receiver")
    // This cast fails if tokenInfo is absent or is not a Token.
    val tokenInfo = transfer["tokenInfo"] as Token
    val amount = transfer.getOr("amount", "0")
    // A native transfer sends "0x" data straight to the receiver. A token transfer calls the token
    // contract with an encoded transfer of the decimal amount.
    val encoded = if (tokenInfo.isDefaultCode)
      "0x"
    else getBaseChannel().encodeTransfer(receiver, amount.toBigInteger())
    val to = if (tokenInfo.isDefaultCode) receiver else tokenInfo.tokenId
    val gasLimit =
      transfer.getLongOrNull("fee") ?: getBaseChannel().estimateGasFor(from, to, encoded)
    val options = transfer["options"] as? HashMap<String, Any>
    val gasPrice = options?.getBigIntegerOrNull("gasPrice") ?: getBaseChannel().getGasPrice2()
    val nonce = options?.getLongOrNull("nonce") ?: getBaseChannel().getNonce(from)
    // The amount travels as value only for native transfers; token transfers carry zero value.
    val value = if (encoded == "0x" || encoded == "") amount.toBigInteger() else getZero()
    val tx = getBaseChannel().signTransaction(
      privateKey,
      EthereumTransaction(
        from,
        to,
        nonce,
        value,
        gasPrice,
        gasLimit,
        encoded
      )
    )
    return BroadcastRecord(
      RawTransaction(tx.rawTx), getBaseChannel().broadcast(tx)
    )
  }

  override suspend fun parseMessage(payload: MessagePayload): ParsedMessagePayloadData {
    if (payload.name == "signPersonalMessage") {
      val msgParam = parseJson(payload.data).jsonPrimitive.content
      return ParsedMessagePayloadData.signMessage(getChain().nativeToken.displayCode, msgParam)
    } else if (payload.name == "signTransaction") {
      val json = parseObject(payload.data)
      val data = getString(json, "data")
      // A non-null result from parseTransfer supplies the real recipient and amount, which replace
      // the payload's to and value.
      val transferInfo = getBaseChannel().parseTransfer(data)
      var from = getString(json, "from")
      var to = transferInfo?.first ?: getString(json, "to")
      var value = transferInfo?.second ?: parseHexOrZero(getString(json, "value")).toString()
      var gasPrice = parseHexOrZero(getString(json, "gasPrice"))
      var gasLimit = parseHexOrZero(json.getFirstNonBlankString(arrayOf("gasLimit", "gas")))
      var nonce = parseHexOrZero(getString(json, "nonce"))
      // A zero gas price is treated as unset and replaced by the channel's current price.
      if (gasPrice == getZero()) {
        gasPrice = getBaseChannel().getGasPrice2()
      }
      if (gasLimit == getZero()) {
        // Fall back to a fixed limit when estimation fails, then add 50% headroom
        val estimateGas = try {
          getBaseChannel().estimateGasFor(
            from,
            to,
            data,
            hashMapFrom("value" to parseDecimal(value).toBigInteger().toPrefixedHexString())
          )
        } catch (e: Exception) {
          430000L
        }
        // Adds half again as headroom, e.g. an estimate of 21000 gives 31500, and the 430000
        // fallback gives 645000.
        gasLimit = longToBigInteger(estimateGas * 3 / 2)
      }
      // A real nonce of 0 is also replaced by the channel's nonce for the sender.
      if (nonce == getZero()) {
        nonce = longToBigInteger(getBaseChannel().getNonce(from));
      }
      val title = if (transferInfo == null)
        getChain().nativeToken.displayCode
      else
        getChain().nativeToken.displayCode + "@" + getString(json, "to")
      return ParsedMessagePayloadData.create(
        title = title,
        chain = getChain().nativeToken.displayCode,
        tokenCode = title,
        amount = value,
        toAddress = to,
        options = mapOf(
          "gas" to gasLimit.toString(),
          "data" to data,
          "fee" to (gasPrice * gasLimit).toString(),
          "feeTokenCode" to getChain().nativeToken.displayCode,
          "gasPrice" to gasPrice.toString(),
          "nonce" to nonce.toString(),
          "from" to from,
        )
      )
    } else {
      return ParsedMessagePayloadData.empty(getChain().nativeToken.displayCode)
    }
  }
}
