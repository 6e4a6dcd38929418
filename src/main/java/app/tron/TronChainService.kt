/*
 * Builds and broadcasts TRON transactions for plain transfers, asset transfers, token contract
 * calls and witness votes. Each path puts together a JSON parameter map and passes it, with the
 * private key, to callFullNode from the base class. The sender address comes from the private key
 * via formatWif, and receivers go through encodeAddress. The lazily created node channel then
 * broadcasts the result's data.
 */
package app.tron

import app.chain4.DerivationKind
import app.wallet.bridge.BroadcastRecord
import hex.HexEncoder
import io.ktor.utils.io.charsets.encodeToByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import midas.base.http.withJsonDefaults
import midas.base.model.Token
import midas.chain.tron.model.BaseTronChainService
import midas.chain.tron.model.TronSuperNode
import midas.chain.tron.model.Vote
import midas.math.getTen
import midas.math.longToBigInteger
import midas.math.toHexString
import util.data.getLong
import util.data.getString

class TronChainService(private val chain: ChainConfig) : BaseTronChainService(chain) {

	@get:JvmName("nodeClientLazy")
	private val nodeClient: TronChannel by lazy {
		TronChannel(chain)
	}

	/**
	 * Prefix removed from hex addresses before they are left-padded into 32-byte ABI words.
	 */
	private val addressPrefix: String = "41"

	private val signedMessagePrefix = "\u0019TRON Signed Message:\n32"

	suspend fun callVoteAddress(privateKey: String, vote: Vote): BroadcastRecord {
		// Overwrites the caller's Vote field in place before the vote is serialized into the votes
		// list.
		vote.voteAddress = encodeAddress(vote.voteAddress)
		val params = mapOf(
				"owner_address" to JsonPrimitive(nodeClient.formatWif(privateKey, DerivationKind.standard())),
				"votes" to Json.withJsonDefaults().encodeToJsonElement(listOf(vote))
		)
		val raw = callFullNode("wallet/votewitnessaccount", JsonObject(params), privateKey)
		return send(raw)
	}


	override fun getNodeClient(): TronChannel {
		return nodeClient
	}

	override fun getChain(): ChainConfig = chain

	fun getAddressPrefix(): String {
		return addressPrefix
	}

	override fun getSignMessage(): String {
		return signedMessagePrefix
	}


	suspend fun getWitnesses(): List<TronSuperNode> {
		return getNodeClient().getWitnesses()
	}

	override suspend fun send(privateKey: String, args: HashMap<String, Any>): BroadcastRecord {
		val from = nodeClient.formatWif(privateKey, DerivationKind.standard())
		val to = encodeAddress(args.getString("receiver"))
		val amount = args.getLong("amount")

		// A value that is missing or of another type gives null, which routes the send to the
		// plain transfer branch below.
		val tokenInfo = try {
			args["tokenInfo"] as Token?
		} catch (e: Throwable) {
			null
		}
		val contractAddress = tokenInfo?.tokenId
		// The contract fee limit is getTen converted to base units by toBaseUnits.
		val feeLimit = toBaseUnits(getTen())

		val raw = when {
			// A 34-character token id is taken to be a Base58 contract address, so the transfer
			// becomes a contract call.
			contractAddress?.length == 34 -> {
				val functionSelector = "transfer(address,uint256)"
				// each argument is a 32-byte ABI word, left-padded with zeros
				val toAddress = to.removePrefix(addressPrefix).padStart(64, '0')
				// For example, amount 1000 becomes hex 3e8, padded to a 64-character word.
				val callData = amount.longToBigInteger().toHexString().padStart(64, '0')
				// A type of trc10, in any letter case, uses the three-argument selector, with the
				// sender's word placed before the receiver and the amount.
				if (tokenInfo?.type.equals("trc10", true)) {
					val functionSelector1 = "transferFrom(address,address,uint256)"
					val callData1 = from.removePrefix(addressPrefix).padStart(64, '0')
					val params = mapOf(
							"owner_address" to JsonPrimitive(from),
							"contract_address" to JsonPrimitive(encodeAddress(contractAddress)),
							/* this is the encoded abi hex string */
							"parameter" to JsonPrimitive(callData1 + toAddress + callData),
							"function_selector" to JsonPrimitive(functionSelector1),
							"fee_limit" to JsonPrimitive(feeLimit)
					)
					with(JsonObject(params)) {
						callFullNode("wallet/triggersmartcontract", this, privateKey)
					}
				} else {
					val params = mapOf(
							/* this is from address */
							"owner_address" to JsonPrimitive(from),
							"contract_address" to JsonPrimitive(encodeAddress(contractAddress)),
							/* this is the encoded abi hex string */
							"parameter" to JsonPrimitive(toAddress + callData),
							"function_selector" to JsonPrimitive(functionSelector),
							"fee_limit" to JsonPrimitive(feeLimit)
					)
					with(JsonObject(params)) {
						callFullNode("wallet/triggersmartcontract", this, privateKey)
					}
				}
			}
			// With no token id or a blank one, the transfer is a native transfer via
			// createtransaction.
			contractAddress == null || contractAddress.isBlank() -> {
				val params = mapOf(
						"amount" to JsonPrimitive(amount),
						"owner_address" to JsonPrimitive(from),
						"to_address" to JsonPrimitive(to)
				)
				with(JsonObject(params)) {
					callFullNode("wallet/createtransaction", this, privateKey)
				}
			}
			else -> {
				// Any other id is sent as asset_name, written as the hex of its UTF-8 bytes.
				val params = mapOf(
						/*define amount*/
						"amount" to JsonPrimitive(amount),
						/*define a sender*/
						"owner_address" to JsonPrimitive(from),
						"to_address" to JsonPrimitive(to),
						/*define  asset*/
						"asset_name" to JsonPrimitive(HexEncoder.encode(Charsets.UTF_8.newEncoder().encodeToByteArray(contractAddress, 0, contractAddress.length)))
				)
				with(JsonObject(params)) {
					callFullNode("wallet/transferasset", this, privateKey)
				}
			}
		}

		// The broadcast response is returned together with the unsigned-call result that produced
		// it.
		val response = nodeClient.broadcast(raw.data)
		return BroadcastRecord(raw, response)
	}


	override fun getVisibleFlagKey(): String {
		return "useTronHeader"
	}
}
