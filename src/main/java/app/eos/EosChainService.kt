/*
 * Builds, signs and broadcasts EOS transactions through an EOSChannel bound to the given chain
 * config, and reads the RAM price from the eosio rammarket table. send reads chain info and then
 * the head block, and signs a from/to/quantity/memo payload against that block before broadcasting
 * it. requestOtherService signs a list of eosio actions under a single account's authorization.
 * Both wrap the signed message and the broadcast result in a BroadcastRecord.
 */
package app.eos

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import midas.base.model.SignResult
import midas.chain.eos.EOSChannel
import util.data.getString
import util.data.getOr

class EosChainService(
    private val chain: EosChainConfig
) : BaseWalletProvider() {
    override fun getChain(): EosChainConfig = this.chain
    override fun getChannel(): EOSChannel = this.eosChannel
    /**
     * Created on first use, so the channel is built from the chain config only when a call first
     * needs it.
     */
    private val eosChannel by lazy {
        EOSChannel(getChain())
    }

    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val info = getChannel().getInfo()
        // If head_block_num is missing or not an integer this falls back to -3, and that value is
        // still passed on to getBlock.
        val num = info["head_block_num"]?.jsonPrimitive?.longOrNull ?: -3
        val blockInfo = getChannel().getBlock(num.toString())

        // Unchecked cast: it throws if options is missing or is not a HashMap.
        val options = params["options"] as HashMap<String, Any>
        val sender = options.getString("sender")
        val receiver = params.getString("receiver")
        val auth = EOSChannel.Authorization(sender)
        val amount = params.getString("amount").toDouble()
        val memo = options.getOr("memo", "")
        val data = JsonObject(
            mapOf(
                Pair("from", JsonPrimitive(sender)),
                Pair("to", JsonPrimitive(receiver)),
                Pair("quantity", JsonPrimitive(getChannel().formatAmount(amount, "EOS"))),
                Pair("memo", JsonPrimitive(memo))
            )
        )
        // The signature is tied to blockInfo, so getInfo and getBlock must both run before
        // signing.
        val stx = getChannel().signWithBlockInfo(privateKey, auth, data, blockInfo)
        val tx = RawTransaction(stx.message)
        val broadcast = getChannel().broadcast(SignResult(tx.data, stx.tx_id))
        return BroadcastRecord(tx, broadcast)
    }

    suspend fun getRamPrice(): Double {
        val result = getChannel().getTableRow("eosio", "eosio", "rammarket")
        // Only rows[0] is read below, so an empty rows array throws IndexOutOfBoundsException.
        val rows = result["rows"]?.jsonArray ?: throw Exception("Get error when get ram price!")
        val ramBalance = rows[0].jsonObject["base"]!!.jsonObject["balance"]!!.jsonPrimitive.content.replace(" RAM", "").toDouble()
        val eosBalance = rows[0].jsonObject["quote"]!!.jsonObject["balance"]!!.jsonPrimitive.content.replace(" EOS", "").toDouble()
        // Gives the EOS cost of 1024 RAM units; for example a quote of 100 EOS against a base of
        // 1,024,000 RAM gives 100 / 1024000 * 1024 = 0.1.
        return eosBalance / ramBalance * 1024
    }

    suspend fun requestOtherService(params: HashMap<String, Any>): BroadcastRecord {
        val privateKey = params.getString("privateKey")
        val sourceAccountName = params.getString("sourceAccountName")
        val authorization: List<EOSChannel.Authorization> = listOf(EOSChannel.Authorization(sourceAccountName))
        val listActionName = params["listActionName"] as List<String>
        // If listActionData is shorter than listActionName, the mapping below throws
        // IndexOutOfBoundsException; any extra data entries are ignored.
        val listActionData = params["listActionData"] as List<JsonObject>
        // Action names and data are paired by position
        val finalList = listActionName.mapIndexed { index, it ->
            EOSChannel.Action(authorization, listActionData[index], it, "eosio")
        }
        // Every action is signed in one transaction, in list order, all under sourceAccountName.
        val stx = getChannel().sign(privateKey,finalList)
        val tx = RawTransaction(stx.message)
        val broadcast = getChannel().broadcast(SignResult(tx.data, stx.tx_id))
        return BroadcastRecord(tx, broadcast)
    }
}
