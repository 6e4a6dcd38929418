/*
 * Talks to a Nano node's JSON RPC over HTTP POST to read balances and history and to build, sign
 * and submit state blocks. Every node query goes through callRpcRequest, and most helpers pull one
 * field from its reply and throw when that field is missing. receivePendingBlock chains the
 * helpers: for each pending block hash it works out the new balance, representative and frontier,
 * signs, gets proof of work and submits through broadcast. The only mutable state is the history
 * cursor head, shared by successive getAllTransaction calls on one instance. signSend only signs,
 * so the caller must submit the block itself.
 */
package chain.nano

import app.endpoints.nodeUrls
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastRequest
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.RawTransaction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.getBigInteger
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.math.parseDecimal
import midas.math.zero
import java.math.BigInteger

class NanoChannel(chain: NanoChainConfig) : BaseChannel(chain) {

    /**
     * Uses the first configured NANO node URL and falls back to a fixed endpoint when none is
     * configured.
     */
    private val provider = HttpProvider(nodeUrls["NANO"]?.firstOrNull() ?: "https://rainstorm.city/api")

    // Paging cursor for account history
    private var head = ""
    /**
     * Returned by getRepresentative when the node's reply has no representative field.
     */
    private val defaultRepresentative = "nano_1stofnrxuz3cai7ze75o174bpm7scwj9jn3nxsn8ntzg784jf1gzn1jjdkou"
    /**
     * Returned by getParentBlock when the account has no frontier; receivePendingBlock compares
     * against it to choose what work is computed on.
     */
    val zeroHash = "0000000000000000000000000000000000000000000000000000000000000000"

    /**
     * Posts the params as the request body with an empty path and parses the reply as a JSON
     * object; it does not check for an error field, so callers test for the field they need.
     */
    private suspend fun callRpcRequest(params: Map<String, Any>): JsonObject {
        val res = provider.simplePost("", params)
        return res.parseObject()
    }

    /**
     * Submits a state block with the "process" action; subtype names the block kind, which
     * receivePendingBlock passes as "receive". Throws with the node's error text, or "Transaction
     * failed!" when there is none, if the reply has no hash.
     */
    suspend fun broadcast(account: String, link_as_account: String, balance: String, representative: String, previous: String, link: String, signature: String, work: String, subtype: String) : BroadcastResponse {
        val params = mapOf(
            "action" to "process",
            "json_block" to "true",
            "subtype" to subtype,
            "block" to mapOf(
                "type" to "state",
                "account" to account,
                "previous" to previous,
                "representative" to representative,
                "balance" to balance,
                "link" to link,
                "link_as_account" to link_as_account,
                "signature" to signature,
                "work" to work
            )
        )

        val reply = callRpcRequest(params)

        val txHash = reply["hash"]?.jsonPrimitive?.content
            ?: throw Exception(reply.getString("error", "Transaction failed!"))

        return BroadcastResponse(txHash)
    }

    /**
     * Returns the account that owns the given block; receivePendingBlock passes it to broadcast as
     * link_as_account.
     */
    private suspend fun getBlockAccount(block: String): String {
        val params = mapOf(
            "action" to "block_account",
            "hash" to block,
        )
        val reply = callRpcRequest(params)
        val account = reply["account"]?.jsonPrimitive?.content
            ?: throw Exception("Get error when get block account!")

        return account
    }

    /**
     * Returns the whole block_info reply; receivePendingBlock reads only its amount.
     */
    private suspend fun getBlockInfo(block: String): JsonObject {
        val params = mapOf(
            "action" to "block_info",
            "hash" to block,
            "json_block" to true,
        )

        return callRpcRequest(params)
    }

    private suspend fun getPendingBalanceBlocks(address: String): List<String> {
        val params = mapOf(
            "action" to "pending",
            "account" to address,
            "include_only_confirmed" to true,
        )

        val reply = callRpcRequest(params)
        // A missing blocks array gives an empty list, and each element is read as a block hash
        // string.
        val pendingBalances = reply.getJsonArrayOrNull("blocks")?.map { it.jsonPrimitive.content } ?: listOf()
        return pendingBalances
    }

    override suspend fun getAllTransaction(address: String, token: Token, limit: Int, offset: Int): List<Transaction> {
        val params = mutableMapOf(
            "action" to "account_history",
            "account" to address,
            "count" to limit,
        )

        // An offset of 0 starts from the newest entry and clears the cursor. Any other offset
        // continues from the cursor left by the previous call, so those calls must follow an
        // offset 0 call for the same address.
        if (offset == 0) head = "" else params["head"] = head

        val reply = callRpcRequest(params)
        // Stores the reply's previous value as the cursor for the next call with a non-zero
        // offset.
        head = reply.getString("previous")

        return reply.getJsonArrayOrNull("history")?.map { it.jsonObject }?.map {
            // Only type "receive" counts as IN; any other type is OUT. For IN the other account
            // becomes from and the queried address becomes to, and for OUT the reverse.
            val type = if (it.getString("type") == "receive") Transaction.TransactionDirection.IN else Transaction.TransactionDirection.OUT

            val other = it.getString("account")

            // Fee is left empty and every history entry is marked COMPLETED.
            val tx = Transaction(
                txHash = it.getString("hash"),
                from = if (type == Transaction.TransactionDirection.IN) other else address,
                to = if (type == Transaction.TransactionDirection.OUT) other else address,
                fee = "",
                timeInSecond = it.getLong("local_timestamp"),
                "",
                status = Transaction.TransactionStatus.COMPLETED,
            )

            // Each transaction gets the channel's token and the raw amount from the entry.
            tx.token = this.token
            tx.rawAmount = it.getBigInteger("amount")
            tx.direction = type
            tx
        } ?: listOf()
    }

    /**
     * Sets the balance on token.copy() rather than on this.token.
     */
    override suspend fun getChainBalance(address: String): Token {
        val tokenCopy = this.token.copy()

        val params = mapOf(
            "action" to "account_balance",
            "account" to address,
        )

        val reply = callRpcRequest(params)

        val balance = reply.getBigInteger("balance")
        val pending = reply.getBigInteger("pending")

        // Adds the pending amount, so funds not yet received count toward the shown balance.
        tokenCopy.balance = balance + pending

        return tokenCopy
    }

    /**
     * Reads only the confirmed balance (pending is ignored) and applies amount to it. For example,
     * with balance 1000 and amount 250, SEND gives "750" and RECEIVE gives "1250", written as a
     * plain string with no exponent. Throws if the reply has no balance.
     */
    suspend fun balanceCalculator(amount: String, address: String, direction: Direction = Direction.SEND) : String {
        val params = mapOf(
            "action" to "account_balance",
            "account" to address,
        )

        val reply = callRpcRequest(params)
        val senderBalance = reply["balance"]?.jsonPrimitive?.content?.parseDecimal()
            ?: throw Exception("Get error when balance!")

        val receiverReal = amount.parseDecimal()
        return if (direction === Direction.SEND) (senderBalance - receiverReal).toPlainString() else (senderBalance + receiverReal).toPlainString()
    }

    /**
     * No fee is charged, so the result is always zero.
     */
    override suspend fun getFee(params: HashMap<String, Any>): BigInteger = zero()

    /**
     * Requests proof of work for the given hash with use_peers set, and throws if the reply has no
     * work field.
     */
    suspend fun computeWork(block: String): String {
        val params = mapOf(
            "action" to "work_generate",
            "hash" to block,
            "use_peers" to true,
        )

        val reply = callRpcRequest(params)

        return reply["work"]?.jsonPrimitive?.content
            ?: throw Exception("Get error for mining request!")
    }

    /**
     * Throws if the node returns no key for the account.
     */
    suspend fun getAccountKey(account: String): String {
        val params = mapOf(
            "action" to "account_key",
            "account" to account,
        )

        val reply = callRpcRequest(params)
        val key = reply["key"]?.jsonPrimitive?.content
            ?: throw Exception("Get error when get account key!")

        return key
    }

    suspend fun getParentBlock(address: String): String {
        val params = mapOf(
            "action" to "account_info",
            "account" to address,
        )

        val reply = callRpcRequest(params)
        // The frontier is the account's latest block hash, which becomes the new block's previous.
        return reply["frontier"]?.jsonPrimitive?.content
            ?: this.zeroHash // Zero hash as a sign for the first transaction
    }

    suspend fun getRepresentative(address: String): String {
        val params = mapOf(
            "action" to "account_representative",
            "account" to address,
        )

        val reply = callRpcRequest(params)
        return reply["representative"]?.jsonPrimitive?.content
            ?: this.defaultRepresentative
    }

    /**
     * Sends the receive fields to callRpc under "confirmReceive" and wraps the reply in a
     * SignResult.
     */
    fun signConfirmReceive(
        privateKey: String,
        linkBlock: String,
        newBalance: String,
        accountRepresentative: String,
        parentBlock: String
    ): SignResult {
        val reply = callRpc("confirmReceive", JsonObject(mapOf(
            "private_key" to JsonPrimitive(privateKey),
            "new_balance" to JsonPrimitive(newBalance),
            "account_representative" to JsonPrimitive(accountRepresentative),
            "link_block" to JsonPrimitive(linkBlock),
            "parent_block" to JsonPrimitive(parentBlock),
        )))

        return SignResult(reply)
    }

    /**
     * Each pending hash is processed in turn, and balance, representative and frontier are read
     * again in every iteration, so each receive uses what the node reports after the previous
     * iteration's broadcast.
     */
    suspend fun receivePendingBlock(wif: String): List<String> {
        val account = privateToAddress(wif)
        val pending = getPendingBalanceBlocks(account)

        pending.forEach {
            val block = getBlockInfo(it)
            // A block with no amount is skipped, but its hash stays in the returned list.
            val amount = block["amount"]?.jsonPrimitive?.content ?: return@forEach
            val newBalance = balanceCalculator(amount, account, Direction.RECEIVE)
            val representative = getRepresentative(account)
            val parentBlock = getParentBlock(account)

            val signResult = signConfirmReceive(wif, it, newBalance, representative, parentBlock)

            val raw = RawTransaction(signResult.signature)
            // For the account's first block (frontier equals zeroHash), work is computed on the
            // public key; otherwise it is computed on the frontier hash.
            val work = computeWork(if (parentBlock == zeroHash) getPublicKey(wif) else parentBlock)
            val linkAsAccount = getBlockAccount(it)

            // The pending block's hash is the link, and its sending account is link_as_account.
            val resp = broadcast(account, linkAsAccount, newBalance, representative, parentBlock, it, signResult.signature, work, "receive")

            BroadcastRequest(raw, BroadcastResponse(resp.txHash))
        }

        // Returns every pending hash that was fetched, including skipped ones.
        return pending
    }

    /**
     * Same call shape as signConfirmReceive but uses the "sign" method and a recipient address.
     */
    fun signSend(
        privateKey: String,
        recipientAddress: String,
        newBalance: String,
        accountRepresentative: String,
        parentBlock: String
    ): SignResult {
        val result = callRpc("sign",
            JsonObject(mapOf(
                "private_key" to JsonPrimitive(privateKey),
                "new_balance" to JsonPrimitive(newBalance),
                "account_representative" to JsonPrimitive(accountRepresentative),
                "recipient_address" to JsonPrimitive(recipientAddress),
                "parent_block" to JsonPrimitive(parentBlock),
            ))
        )

        return SignResult(result)
    }

    /**
     * Chooses whether balanceCalculator subtracts or adds the amount.
     */
    enum class Direction {
        SEND,
        RECEIVE,
    }
}
