/*
 * Wraps an MCASH node client with wallet operations: native transfers, asset and contract token
 * transfers, NFT burns, staking, unstaking and witness votes, plus read-only queries handed
 * straight to the client. Each write derives the owner's hex address from the private key and
 * builds a JSON body for one node endpoint. It passes that body to callFullNode with the key, then
 * broadcasts the result either directly or through the single-argument send. Queries and
 * broadcasts share one lazily built MCASHChannel, which is created from this class's own chain
 * field.
 */
package chain.tron.mcash

import crypto.AddressEncoding
import midas.chain.tron.mcash.MCASHChannel
import hex.encodeHex
import io.ktor.utils.io.charsets.encodeToByteArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import midas.base.http.parseObject
import midas.base.model.Token
import midas.chain.tron.model.BaseTronChainService
import midas.chain.tron.model.Inventory
import midas.chain.tron.model.McashSuperNode
import midas.chain.tron.model.Reward
import midas.chain.tron.model.RewardStats
import midas.chain.tron.model.Vote
import midas.math.getTen
import midas.math.longToBigInteger
import midas.math.toHexString
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.BroadcastResponse
import util.data.getLong
import util.data.getString
import util.data.getOr

class MCashChainService(
    chain: MCashChainConfig
) : BaseTronChainService(chain) {
    /**
     * Kept as a private MCashChainConfig-typed copy so the lazy channel can be built from it.
     */
    private val chain: MCashChainConfig = chain
    /**
     * Lazy so the channel is built on first use, after this class's chain field is set; the
     * superclass constructor runs before that field is assigned.
     */
    @get:JvmName("nodeClientLazy")
    private val nodeClient: MCASHChannel by lazy {
        MCASHChannel(this.chain)
    }
    override fun getNodeClient(): MCASHChannel = nodeClient
    /**
     * Stripped from hex addresses in send before each is padded into a 64-character parameter
     * word.
     */
    val addressPrefix: String = "32"
    override fun getSignMessage(): String = "\u0019MCASH Signed Message:\n32"
    override fun getVisibleFlagKey(): String = "useMCashHeader"
    @JvmName("encodeAddressOf")
    private fun String.encodeAddress() = encodeAddress(this)

    /**
     * limit and start are forwarded unchanged, and paging is done by the client.
     */
    suspend fun getInventories(address: String, type: String, limit: Int, start: Int): List<Inventory> {
        return nodeClient.getInventories(address, type, limit, start)
    }

    suspend fun getRewardStats(address: String): RewardStats {
        return nodeClient.getRewardStats(address)
    }

    suspend fun getRewards(owner: String): List<Reward> {
        return nodeClient.getRewards(owner)
    }

    suspend fun getWitnesses(): List<McashSuperNode> {
        return nodeClient.getWitnesses()
    }

    suspend fun signAndBroadcastRawTx(privateKey: String, input: String): BroadcastResponse {
        // The input JSON is signed with privateKey, and only the signed data is broadcast.
        val transaction = signTransaction(input.parseObject(), privateKey).data

        return nodeClient.broadcast(transaction)
    }

    suspend fun burnNft(privateKey: String, record: Token, amount: Long): BroadcastRecord {

        // The owner address is derived from the private key in hex form and, unlike the contract
        // address, is not passed through encodeAddress.
        val ownerAddress = nodeClient.formatWif(privateKey, AddressEncoding.hex())
        val contractAddress = record.tokenId
        // The amount becomes one 64-hex-digit word. For example, 255 gives "ff" left-padded with
        // 62 zeros, which is the whole parameter for burn(uint256).
        val value = longToBigInteger(amount).toHexString().padStart(64, '0')
        val body = JsonObject(mapOf(
            "owner_address" to JsonPrimitive(ownerAddress),
            "contract_address" to JsonPrimitive(contractAddress.encodeAddress()),
            "parameter" to JsonPrimitive(value),
            "function_selector" to JsonPrimitive("burn(uint256)"),
            "fee_limit" to JsonPrimitive(1000000000L)
        ))
        // Only the data part of the node response is broadcast; BroadcastRecord keeps the full
        // response alongside the broadcast result.
        val response = callFullNode("wallet/triggersmartcontract", body, privateKey)
        val result = nodeClient.broadcast(response.data)

        return BroadcastRecord(
            response, result
        )
    }


    suspend fun callStake(privateKey: String, amount: Long): BroadcastRecord {
        // The stake duration is always sent as 3, and only the amount varies between calls.
        val body =
            JsonObject(
                mapOf(
                    "owner_address" to JsonPrimitive(
                        nodeClient.formatWif(privateKey, AddressEncoding.hex())
                    ),
                    "stake_amount" to JsonPrimitive(amount),
                    "stake_duration" to JsonPrimitive(3)
                )
            )
        val response = callFullNode("wallet/stake", body, privateKey)

        // Hands the whole response to the single-argument send overload instead of calling
        // nodeClient.broadcast here as burnNft does.
        return send(response)
    }

    suspend fun callUnstake(privateKey: String): BroadcastRecord {
        // The unstake request names only the owner and carries no amount.
        val body =
            JsonObject(
                mapOf(
                    "owner_address" to JsonPrimitive(
                        nodeClient.formatWif(privateKey, AddressEncoding.hex())
                    )
                )
            )
        val response = callFullNode("wallet/unstake", body, privateKey)

        return send(response)
    }

    suspend fun callVoteAddress(privateKey: String, proposal: Vote): BroadcastRecord {
        val body =
            JsonObject(
                mapOf(
                    "owner_address" to JsonPrimitive(
                        nodeClient.formatWif(privateKey, AddressEncoding.hex())
                    ),
                    "vote_address" to JsonPrimitive(proposal.voteAddress.encodeAddress())
                )
            )
        val response = callFullNode("wallet/votewitnessaccount", body, privateKey)

        return send(response)
    }


    override suspend fun send(privateKey: String, body: HashMap<String, Any>): BroadcastRecord {
        val sender = nodeClient.formatWif(privateKey, AddressEncoding.hex())
        // The receiver is converted with encodeAddress before it is used in any of the three
        // request shapes below.
        val receiver = body.getString("receiver").encodeAddress()
        val amount = body.getLong("amount")
        // A value of another type throws ClassCastException, so the transfer fails.
        val tokenInfo = body["tokenInfo"] as Token?
        val tokenAddress = tokenInfo?.tokenId
        // The fee limit for contract transfers is ten converted to base units with toBaseUnits,
        // not the fixed figure used in burnNft.
        val feeLimit = toBaseUnits(getTen())
        val tokenId = tokenAddress?.toLongOrNull()
        @Suppress("UNCHECKED_CAST")
        val options = try {
            body["options"] as HashMap<String, Any>?
        } catch (e: Throwable) {
            null
        }
        val memo = options?.getOr("memo") ?: ""
        // The memo is sent as hex of its UTF-8 bytes
        val encodedMemo = encodeHex(Charsets.UTF_8.newEncoder().encodeToByteArray(memo, 0, memo.length))

        // A 34-character token address is a contract; a numeric one is an asset id
        val transaction = when {
            // This branch is tested first. A 34-digit string would overflow Long in toLongOrNull,
            // so the asset branch only sees shorter ids. tokenInfo is non-null here because
            // tokenAddress was read from it.
            tokenAddress?.length == 34 -> {
                // Each address loses addressPrefix and is left-padded to 64 hex digits, so that it
                // fills one parameter word.
                val encodedReceiver = receiver.removePrefix(addressPrefix).padStart(64, '0')
                val encodedSender = sender.removePrefix(addressPrefix).padStart(64, '0')
                val encodedAmount = longToBigInteger(amount).toHexString().padStart(64, '0')

                if (!tokenInfo!!.isNft) {
                    // In the fungible case the parameter is the receiver word followed by the
                    // amount word, 128 hex digits in total.
                    val parameter = encodedReceiver + encodedAmount
                    val body =
                        JsonObject(
                            mapOf(
                                "owner_address" to JsonPrimitive(sender),
                                "contract_address" to JsonPrimitive(tokenAddress.encodeAddress()),
                                "parameter" to JsonPrimitive(parameter),
                                "function_selector" to JsonPrimitive("transfer(address,uint256)"),
                                "fee_limit" to JsonPrimitive(feeLimit)
                            )
                        )

                    callFullNode("wallet/triggersmartcontract", body, privateKey)
                } else {
                    // NFTs use transferFrom with the sender as the from address, so the parameter
                    // holds three words: sender, receiver and amount, 192 hex digits.
                    val parameter = encodedSender + encodedReceiver + encodedAmount
                    val body =
                        JsonObject(
                            mapOf(
                                "owner_address" to JsonPrimitive(sender),
                                "contract_address" to JsonPrimitive(tokenAddress.encodeAddress()),
                                "parameter" to JsonPrimitive(parameter),
                                "function_selector" to JsonPrimitive("transferFrom(address,address,uint256)"),
                                "fee_limit" to JsonPrimitive(feeLimit)
                            )
                        )

                    callFullNode("wallet/triggersmartcontract", body, privateKey)
                }
            }
            // A numeric token id selects an asset transfer, which carries the hex memo and the id
            // as asset_id.
            tokenId != null -> {
                val body = JsonObject(
                    mapOf(
                        "amount" to JsonPrimitive(amount),
                        "owner_address" to JsonPrimitive(sender),
                        "memo" to JsonPrimitive(encodedMemo),
                        "to_address" to JsonPrimitive(receiver),
                        "asset_id" to JsonPrimitive(tokenId)
                    )
                )

                callFullNode("wallet/transferasset", body, privateKey)
            }
            else -> {
                // When there is no token, or its id is neither 34 characters long nor numeric, a
                // native transfer with the memo is created.
                val body = JsonObject(
                    mapOf(
                        "amount" to JsonPrimitive(amount),
                        "owner_address" to JsonPrimitive(sender),
                        "memo" to JsonPrimitive(encodedMemo),
                        "to_address" to JsonPrimitive(receiver)
                    )
                )

                callFullNode("wallet/createtransaction", body, privateKey)
            }
        }
        // Every branch yields a callFullNode response. Its data is broadcast, and both the
        // response and the result are returned together.
        val result = nodeClient.broadcast(transaction.data)

        return BroadcastRecord(
            transaction, result
        )
    }
}
