/*
 * Wraps EOS account operations for one private key, with the account name either given up front or
 * looked up later from the key and then kept in account. Resource actions (stake, unstake, buying
 * and selling RAM) each build a parameter map holding the private key, the source account, a list
 * of action names and a matching list of JSON action data. That map goes to the chain client
 * through callRequest, which hands back a transaction hash or an error through the completion.
 * Reads fetch the RAM price or raw account info and turn it into an EosAccount. isAccountExist
 * stores a stake amount that getTotalCost later reads, so the cost depends on whether that check
 * has run successfully.
 */
package app.bnb.api

import eos.EosAccount
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import midas.math.getZero
import midas.math.parseDecimal
import midas.math.stripToPlainString
import midas.base.http.getString
import midas.base.http.getBigInteger
import midas.chain.eos.EOSChannel
import midas.chain.eos.EosAction
import midas.network.ChainCode
import app.eos.EosChainService
import com.soywiz.klock.DateFormat
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.parse
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * The superclass is built with ChainCode.EOS. account may stay null until set or resolved by
 * getAccountName, and every write action fails through its completion while it is null.
 */
class EosApi(
    private val privateKey: String,
    var account: String? = null
) : ChainHolder(ChainCode.EOS) {

    /**
     * Stays 0.0 until isAccountExist succeeds, which sets it to four times the RAM price.
     */
    private var stakeAmount: Double = 0.0

    /**
     * Both getters call the holder again and cast on every read, so nothing is cached here.
     */
    private val channel: EOSChannel get() = getChainInfo() as EOSChannel
    private val rpc: EosChainService get() = getChainClient() as EosChainService

    /**
     * Runs the request inside performTask; its second lambda receives the failure and decides
     * whether to resend the same params map.
     */
    private fun callRequest(
        attempt: Int,
        params: HashMap<String, Any>,
        completion: (String?, Throwable?) -> Unit
    ) {
        this.performTask({
            val res = this.rpc.requestOtherService(params)
            completion(res.result.txHash, null)
        }, {
            // an expired transaction is sent again until the retry limit is reached
            if (it.message?.contains("expired transaction") == true && attempt < maxRetries) {
                // Every caller starts at attempt 0, so with maxRetries at 5 a request is sent at
                // most six times before the last error reaches completion.
                this.callRequest(attempt + 1, params, completion)
            } else {
                completion(null, it)
            }
        })
    }

    /**
     * Example: a RAM price of 0.05 gives stakeAmount 0.2, so the sum is 0.5048, rounded half-up to
     * four places as "0.5048". Building the BigDecimal from the Double's string form lets that
     * rounding absorb tiny floating-point tails.
     */
    fun getTotalCost(): String {
        return if (stakeAmount > 0) {
            BigDecimal("${stakeAmount.plus(0.2048).plus(0.1)}".toString())
                .setScale(4, RoundingMode.HALF_UP).stripToPlainString()
        } else {
            // Used when isAccountExist has not succeeded yet or the price made stakeAmount zero or
            // negative.
            this.channel.getDefaultStakeAmount()
        }
    }

    fun getCreateAccountAction(): String {
        return channel.getCreateAccountAction()
    }

    /**
     * Read only by callRequest to cap resends of expired transactions.
     */
    private val maxRetries: Int = 5

    /**
     * On a missing account it calls completion with an error and returns null, so callers must
     * return at once to avoid reporting twice.
     */
    private fun requireAccount(completion: (String?, Throwable?) -> Unit): String? {
        val acc = account
        if (acc == null) {
            completion(null, Throwable("Account must not be null"))
            return null
        }
        return acc
    }

    /**
     * Both stake and unstake go through here; only the action and the key prefix differ, and the
     * transfer flag is sent only for staking.
     */
    private fun stakeAction(
        action: EosAction,
        amountNet: BigDecimal,
        amountCpu: BigDecimal,
        receiver: String,
        transfer: Boolean,
        completion: (String?, Throwable?) -> Unit
    ) {
        val acc = requireAccount(completion) ?: return
        val prefix = if (action == EosAction.UNSTAKE) "unstake" else "stake"
        // Quantities are rounded half-up to four places and suffixed with " EOS", e.g. 1.23456
        // becomes "1.2346 EOS". The action name list and data list must stay the same length and
        // order.
        val params = hashMapOf(
            "privateKey" to privateKey,
            "sourceAccountName" to acc,
            "listActionName" to listOf(action.actionName),
            "listActionData" to listOf(
                JsonObject(
                    kotlin.collections.mapOf(
                        "from" to JsonPrimitive(acc),
                        "receiver" to JsonPrimitive(receiver),
                        "${prefix}_net_quantity" to JsonPrimitive(
                            amountNet.setScale(4, RoundingMode.HALF_UP).toPlainString() + " EOS"
                        ),
                        "${prefix}_cpu_quantity" to JsonPrimitive(
                            amountCpu.setScale(4, RoundingMode.HALF_UP).toPlainString() + " EOS"
                        ),
                    ) + if (action == EosAction.UNSTAKE) emptyMap<String, JsonPrimitive>()
                    else kotlin.collections.mapOf("transfer" to JsonPrimitive(transfer))
                )
            )
        )
        this.callRequest(0, params, completion)
    }

    fun stake(
        amountNet: BigDecimal,
        amountCpu: BigDecimal,
        receiver: String,
        transfer: Boolean,
        completion: (String?, Throwable?) -> Unit
    ) {
        this.stakeAction(EosAction.STAKE, amountNet, amountCpu, receiver, transfer, completion)
    }

    fun unstake(
        amountNet: BigDecimal,
        amountCpu: BigDecimal,
        receiver: String,
        transfer: Boolean,
        completion: (String?, Throwable?) -> Unit
    ) {
        this.stakeAction(EosAction.UNSTAKE, amountNet, amountCpu, receiver, transfer, completion)
    }

    /**
     * The caller's account pays and receiver gets the RAM; amount is sent as a raw byte count.
     */
    fun buyRam(amount: BigInteger, receiver: String, completion: (String?, Throwable?) -> Unit) {
        val acc = requireAccount(completion) ?: return
        val params = hashMapOf(
            "privateKey" to privateKey,
            "sourceAccountName" to acc,
            "listActionName" to listOf(EosAction.BUY_RAM.actionName),
            "listActionData" to listOf(
                JsonObject(
                    kotlin.collections.mapOf(
                        "payer" to JsonPrimitive(acc),
                        "receiver" to JsonPrimitive(receiver),
                        "bytes" to JsonPrimitive(amount)
                    )
                )
            )
        )
        this.callRequest(0, params, completion)
    }

    /**
     * Derives the key's address from the private key and hands it with the given account to the
     * channel to form the permission string.
     */
    fun getPermission(account: String): String {
        val senderAddress = this.channel.privateToAddress(privateKey)
        return this.channel.combineKeyAccount(senderAddress, account)
    }

    /**
     * Returns the known name at once. Otherwise it looks up the accounts for the key's address,
     * takes the first and stores it in account, so later calls skip the lookup.
     */
    fun getAccountName(completion: (String?, Throwable?) -> Unit) {
        val acc = account
        if (acc != null) {
            completion(acc, null)
        } else {
            val name = this.channel.privateToAddress(privateKey)
            this.performTask({
                val result = this.channel.getKeyAccounts(name)
                account = result.first()
                completion(result.first(), null)
            }, { completion(null, it) })
        }
    }

    /**
     * On failure the completion gets 0.0 together with the error, not null.
     */
    fun getRamPrice(completion: (Double?, Throwable?) -> Unit) {
        this.performTask({
            val price = this.rpc.getRamPrice()
            completion(price, null)
        }, { completion(0.0, it) })
    }

    /**
     * Refreshes stakeAmount before checking existence. On failure it reports true with the error,
     * so callers must check the throwable rather than trust the flag alone.
     */
    fun isAccountExist(account: String, completion: (Boolean?, Throwable?) -> Unit) {
        this.performTask({
            val price = this.rpc.getRamPrice()
            stakeAmount = 4.0 * price
            completion(this.channel.isAccountExist(account), null)
        }, { completion(true, it) })
    }

    /**
     * Sells bytes only from the caller's own account.
     */
    fun sellRam(amount: BigInteger, completion: (String?, Throwable?) -> Unit) {
        val acc = requireAccount(completion) ?: return
        val params = hashMapOf(
            "privateKey" to privateKey,
            "sourceAccountName" to acc,
            "listActionName" to listOf(EosAction.SELL_RAM.actionName),
            "listActionData" to listOf(
                JsonObject(
                    kotlin.collections.mapOf(
                        "account" to JsonPrimitive(acc),
                        "bytes" to JsonPrimitive(amount)
                    )
                )
            )
        )
        this.callRequest(0, params, completion)
    }

    /**
     * Reads the full account info and maps its nested limit and bandwidth objects into one
     * EosAccount.
     */
    fun getEosAccount(completion: (EosAccount?, Throwable?) -> Unit) {
        val accountName = account
        if (accountName == null) {
            completion(null, Throwable("Account must not be null"))
            return
        }
        this.performTask({
            val info = this.channel.getAccountInfo(accountName)
            var refundRequest: EosAccount.EosRefundRequest? = null
            // The added span is 259,200,000 ms. Any parse or format error is swallowed and leaves
            // refundRequest null, so the account is still returned without refund data.
            info["refund_request"]?.jsonObject?.let { json ->
                try {
                    // the refund becomes available three days after the request time
                    val requestTime = DateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(json.getString("request_time")).plus(
                        TimeSpan((3 * 24 * 60 * 60 * 1000).toDouble())
                    )
                    // endAt is stored in whole seconds, dividing the UTC milliseconds by 1000.
                    refundRequest = EosAccount.EosRefundRequest(
                        netAmount = json.getString("net_amount").replace(" EOS","").parseDecimal(),
                        cpuAmount = json.getString("cpu_amount").replace(" EOS","").parseDecimal(),
                        endAt = requestTime.utc.unixMillisLong / 1000
                    )
                } catch (e: Exception) {
                }
            }
            // Token amounts arrive as strings like "1.0000 EOS"; the suffix is removed before
            // parsing to a decimal.
            val eosAccount = EosAccount(
                account = accountName,
                ramTotal = info.getBigInteger("ram_quota"),
                ramUsage = info.getBigInteger("ram_usage"),
                netTotal = info.getValue("net_limit").jsonObject.getBigInteger("max"),
                netUsage = info.getValue("net_limit").jsonObject.getBigInteger("used"),
                cpuTotal = info.getValue("cpu_limit").jsonObject.getBigInteger("max"),
                cpuUsage = info.getValue("cpu_limit").jsonObject.getBigInteger("used"),
                delegateNetSelf = info.getValue("self_delegated_bandwidth").jsonObject.getString("net_weight")
                    .replace(" EOS","").parseDecimal(),
                delegateCpuSelf = info.getValue("self_delegated_bandwidth").jsonObject
                    .getString("cpu_weight").replace(" EOS","").parseDecimal(),
                delegateNetTotal = info.getValue("total_resources").jsonObject
                    .getString("net_weight").replace(" EOS","").parseDecimal(),
                delegateCpuTotal = info.getValue("total_resources").jsonObject
                    .getString("cpu_weight").replace(" EOS","").parseDecimal(),
                refundRequest = refundRequest,
            )
            // A zero max is replaced by used plus available, e.g. 300 used and 700 available gives
            // a total of 1000.
            if (eosAccount.getCpuTotal() == getZero()) {
                eosAccount.setCpuTotal(eosAccount.getCpuUsage() + info.getValue("cpu_limit").jsonObject.getBigInteger("available"))
            }
            if (eosAccount.getNetTotal() == getZero()) {
                eosAccount.setNetTotal(eosAccount.getNetUsage() + info.getValue("net_limit").jsonObject.getBigInteger("available"))
            }
            completion(eosAccount, null)
        }, {
            completion(null, it)
        })
    }
}
