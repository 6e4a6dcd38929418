// Stand-in for a TRON-style network: its full node's HTTP API (wallet/*: TronGrid api.trongrid.io,
// or MCASH's mainnet.mcash.network) and its explorer's API (api/*: tronscan's apilist.tronscan.io,
// or api.mcashscan.io), one instance per network with its hosts and address prefix (0x41 TRON,
// 0x32 MCASH). State: accounts (balance, frozen bandwidth/energy, stake, votes, unclaimed reward,
// TRC10 assets), TRC20/NFT contracts with balances and NFT inventories, witnesses, rewards and
// transfers. The node builds unsigned transactions (raw_data_hex = hex of the raw_data JSON, txID =
// its SHA-256); a broadcast is checked (txID, the owner's secp256k1 signature over the txID) and
// applied to the state.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.MessageDigest
import org.web3j.crypto.ECDSASignature
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.Base58

class TronNode(override val hosts: Set<String>, private val prefix: Int, val symbol: String, val decimals: Int) : StandInServer.Handler {
    private val mcash = symbol == "MCASH"

    class Account {
        var balance = 0L
        var frozenBandwidth = 0L
        var frozenEnergy = 0L
        var frozenExpire = 0L
        var stake = 0L
        var stakeExpire = 0L
        /** Unclaimed reward. */
        var allowance = 0L
        var latestWithdraw = 0L
        /** Votes by witness (hex address). */
        val votes = LinkedHashMap<String, Long>()
        /** TRC10 assets by id. */
        val assets = HashMap<String, Long>()
    }

    class Contract(val name: String, val symbol: String, val decimals: Int, val nft: Boolean = false) {
        val balances = HashMap<String, BigInteger>()
        /** NFT items by owner (hex address). */
        val items = HashMap<String, MutableList<Item>>()
    }

    class Item(val tokenId: String, val name: String, val image: String = "", val description: String = "")

    class Witness(val address: String, val name: String, val url: String) { var votes = 0L }

    class Reward(val block: Long, val time: Long, val amount: Long)

    /** One applied transaction; [token] is null for the native coin, else an asset id or a contract (hex). */
    class Transfer(val hash: String, val type: String, val from: String, val to: String, val amount: Long,
                   val time: Long, val token: String? = null, val memo: String = "")

    val accounts = HashMap<String, Account>()
    val contracts = LinkedHashMap<String, Contract>()
    val witnesses = mutableListOf<Witness>()
    val rewards = HashMap<String, MutableList<Reward>>()
    val transfers = mutableListOf<Transfer>()
    /** The signed transactions the node took, as the app sent them. */
    val broadcasts = mutableListOf<JsonObject>()

    /** The hex form (prefix + 20 bytes) of a base58 or hex address. */
    fun hex(address: String): String =
        if (address.length == 42 && address.all { it.isLetterOrDigit() && it.lowercaseChar() in "0123456789abcdef" }) address.lowercase()
        else Base58.decodeCheck(address)!!.joinToString("") { "%02x".format(it) }

    fun base58(address: String): String = Base58.encode(unhex(hex(address)))

    fun account(address: String) = accounts.getOrPut(hex(address)) { Account() }

    override fun answer(call: Call): Answer = when {
        call.path.startsWith("/wallet/") -> node(call.path.removePrefix("/wallet/"), call)
        call.path.startsWith("/api/") -> scan(call.path.removePrefix("/api/"), call)
        else -> notFound(call)
    }

    // ---------- full node ----------

    private val types = mapOf(
        "createtransaction" to "TransferContract", "transferasset" to "TransferAssetContract",
        "triggersmartcontract" to "TriggerSmartContract", "freezebalance" to "FreezeBalanceContract",
        "unfreezebalance" to "UnfreezeBalanceContract", "withdrawbalance" to "WithdrawBalanceContract",
        "votewitnessaccount" to "VoteWitnessContract", "stake" to "StakeContract", "unstake" to "UnstakeContract"
    )

    private fun node(path: String, call: Call): Answer {
        val body = call.json().asJsonObject
        val address = call.params["address"] ?: body.get("address")?.asString
        return when (path.lowercase()) {
            "getaccount" -> json(200, accountJson(address!!))
            "getaccountresource" -> json(200, resourceJson(account(address!!)))
            "getreward" -> json(200, JsonObject().apply { addProperty("reward", account(address!!).allowance) })
            "broadcasttransaction" -> broadcast(body)
            else -> {
                val type = types[path.lowercase()] ?: return notFound(call)
                val error = runCatching { apply(type, body, dryRun = true) }.exceptionOrNull()
                if (error != null) return json(200, JsonObject().apply { addProperty("Error", error.message) })
                val tx = transaction(type, body)
                if (type == "TriggerSmartContract") json(200, JsonObject().apply {
                    add("result", JsonObject().apply { addProperty("result", true) })
                    add("transaction", tx)
                }) else json(200, tx)
            }
        }
    }

    fun transaction(type: String, value: JsonObject): JsonObject {
        val now = System.currentTimeMillis()
        val raw = JsonObject().apply {
            add("contract", JsonArray().apply {
                add(JsonObject().apply {
                    add("parameter", JsonObject().apply { add("value", value) })
                    addProperty("type", type)
                })
            })
            addProperty("expiration", now + 60_000)
            addProperty("timestamp", now)
        }
        val rawHex = hexOf(raw.toString().toByteArray())
        return JsonObject().apply {
            addProperty("txID", hexOf(sha256(unhex(rawHex))))
            add("raw_data", raw)
            addProperty("raw_data_hex", rawHex)
        }
    }

    private fun error(code: String, message: String) = json(200, JsonObject().apply {
        addProperty("code", code)
        addProperty("message", hexOf(message.toByteArray()))
    })

    /** Checks the id and the owner's signature, then applies the transaction's contract. */
    private fun broadcast(signed: JsonObject): Answer {
        val rawHex = signed.get("raw_data_hex").asString
        val id = (signed.get("txID") ?: signed.get("tx_id")).asString
        // The txID is checked against the SHA-256 of raw_data_hex as sent, and raw_data_hex here
        // is the hex of raw_data's JSON text. On TRON, raw_data_hex is the protobuf encoding of
        // raw_data, so an id a client computes from the protobuf form will not match here.
        val hash = sha256(unhex(rawHex))
        if (hexOf(hash) != id.lowercase()) return error("TRANSACTION_ERROR", "txID is not the hash of raw_data")
        // The expiration in raw_data is never checked, so a transaction past its expiration is
        // still taken. A TRON node refuses such a transaction.
        if (broadcasts.any { (it.get("txID") ?: it.get("tx_id")).asString == id }) return error("DUP_TRANSACTION_ERROR", "dupTransaction")
        val contract = JsonParser.parseString(String(unhex(rawHex))).asJsonObject.getAsJsonArray("contract")[0].asJsonObject
        val value = contract.getAsJsonObject("parameter").getAsJsonObject("value")
        val owner = hex(value.get("owner_address").asString)
        // Only the first signature is read and must come from the owner's key, so a transaction
        // whose owner permission needs several signers cannot pass here. TRON accepts several
        // signatures under an account's permissions.
        val signature = signed.getAsJsonArray("signature")?.firstOrNull()?.asString?.let { unhex(it) }
        if (signature == null || signature.size != 65 || signerOf(hash, signature) != owner) return error("SIGERROR", "validateSignatureError")
        val failure = runCatching { apply(contract.get("type").asString, value, dryRun = true) }.exceptionOrNull()
        if (failure != null) return error("CONTRACT_VALIDATE_ERROR", "contractValidateError")
        // Nothing is charged for bandwidth, energy or creating the receiving account; only the
        // amounts in the contract move. On TRON, a sender without enough bandwidth or energy has
        // TRX burnt for the shortfall.
        apply(contract.get("type").asString, value, dryRun = false, hash = id.lowercase())
        broadcasts.add(signed)
        return json(200, JsonObject().apply { addProperty("result", true); addProperty("txid", id) })
    }

    /** The address (hex, with this network's prefix) whose key made [signature] (r, s, v) over [hash]. */
    private fun signerOf(hash: ByteArray, signature: ByteArray): String? {
        val v = signature[64].toInt().let { if (it >= 27) it - 27 else it }
        val sig = ECDSASignature(BigInteger(1, signature.copyOfRange(0, 32)), BigInteger(1, signature.copyOfRange(32, 64)))
        val key = Sign.recoverFromSignature(v, sig, hash) ?: return null
        return "%02x".format(prefix) + Keys.getAddress(key)
    }

    private fun word(parameter: String, index: Int) = parameter.substring(index * 64, index * 64 + 64)

    private fun addressWord(parameter: String, index: Int) = "%02x".format(prefix) + word(parameter, index).takeLast(40)

    /** Checks a contract against the state and, unless [dryRun], applies it; throws with the node's reason. */
    private fun apply(type: String, v: JsonObject, dryRun: Boolean, hash: String = "") {
        val owner = hex(v.get("owner_address").asString)
        val account = accounts[owner] ?: throw IllegalArgumentException("account does not exist")
        val now = System.currentTimeMillis()
        fun long(key: String) = v.get(key)?.asLong ?: 0L
        fun check(ok: Boolean, reason: String) = require(ok) { reason }
        when (type) {
            "TransferContract", "TransferAssetContract" -> {
                val to = hex(v.get("to_address").asString)
                val amount = long("amount")
                val asset = if (type == "TransferContract") null
                else v.get("asset_id")?.asString ?: String(unhex(v.get("asset_name").asString))
                check(amount > 0 && to != owner, "invalid amount or receiver")
                check((if (asset == null) account.balance else account.assets[asset] ?: 0L) >= amount, "balance is not sufficient")
                if (dryRun) return
                val receiver = account(to)
                if (asset == null) { account.balance -= amount; receiver.balance += amount }
                else { account.assets[asset] = account.assets.getValue(asset) - amount; receiver.assets[asset] = (receiver.assets[asset] ?: 0L) + amount }
                val memo = v.get("memo")?.asString?.let { String(unhex(it)) }.orEmpty()
                transfers.add(Transfer(hash, type, owner, to, amount, now, asset, memo))
            }
            "TriggerSmartContract" -> {
                val address = hex(v.get("contract_address").asString)
                val contract = contracts[address] ?: throw IllegalArgumentException("contract does not exist")
                val parameter = v.get("parameter").asString
                val selector = v.get("function_selector").asString
                // No contract code runs here. Only these three selectors are understood, read from
                // the parameter's 32-byte words, and any other selector fails as a revert. On
                // TRON, the contract's own code decides the outcome.
                val (from, to, amount) = when (selector) {
                    "transfer(address,uint256)" -> Triple(owner, addressWord(parameter, 0), BigInteger(word(parameter, 1), 16))
                    "transferFrom(address,address,uint256)" -> Triple(addressWord(parameter, 0), addressWord(parameter, 1), BigInteger(word(parameter, 2), 16))
                    "burn(uint256)" -> Triple(owner, "", BigInteger(word(parameter, 0), 16))
                    else -> throw IllegalArgumentException("REVERT opcode executed")
                }
                // The tokens must come from the caller, so transferFrom only moves the sender's
                // own tokens. A standard TRC20 transferFrom lets an approved spender move another
                // holder's tokens within its allowance.
                check(from == owner, "REVERT opcode executed")
                if (contract.nft) {
                    check(contract.items[from].orEmpty().any { it.tokenId == amount.toString() }, "REVERT opcode executed")
                } else check((contract.balances[from] ?: BigInteger.ZERO) >= amount, "REVERT opcode executed")
                if (dryRun) return
                if (contract.nft) {
                    val item = contract.items.getValue(from).first { it.tokenId == amount.toString() }
                    contract.items.getValue(from).remove(item)
                    if (to.isNotEmpty()) contract.items.getOrPut(to) { mutableListOf() }.add(item)
                    contract.balances[from] = (contract.balances[from] ?: BigInteger.ONE) - BigInteger.ONE
                    if (to.isNotEmpty()) contract.balances[to] = (contract.balances[to] ?: BigInteger.ZERO) + BigInteger.ONE
                } else {
                    contract.balances[from] = contract.balances.getValue(from) - amount
                    if (to.isNotEmpty()) contract.balances[to] = (contract.balances[to] ?: BigInteger.ZERO) + amount
                }
                transfers.add(Transfer(hash, type, from, to, amount.toLong(), now, address))
            }
            "FreezeBalanceContract" -> {
                val amount = long("frozen_balance")
                check(amount >= unit() && amount <= account.balance, "frozenBalance must be more than 1TRX and less than accountBalance")
                if (dryRun) return
                account.balance -= amount
                if (v.get("resource")?.asString == "ENERGY") account.frozenEnergy += amount else account.frozenBandwidth += amount
                account.frozenExpire = now + long("frozen_duration") * DAY
                transfers.add(Transfer(hash, type, owner, "", amount, now))
            }
            "UnfreezeBalanceContract" -> {
                val energy = v.get("resource")?.asString == "ENERGY"
                val frozen = if (energy) account.frozenEnergy else account.frozenBandwidth
                check(frozen > 0, "no frozenBalance")
                check(account.frozenExpire <= now, "It's not time to unfreeze")
                if (dryRun) return
                account.balance += frozen
                if (energy) account.frozenEnergy = 0 else account.frozenBandwidth = 0
                unvote(account)
                transfers.add(Transfer(hash, type, owner, "", frozen, now))
            }
            "WithdrawBalanceContract" -> {
                check(account.allowance > 0, "witnessAccount does not have any reward")
                check(now - account.latestWithdraw >= DAY, "The last withdraw time is less than 24 hours")
                if (dryRun) return
                transfers.add(Transfer(hash, type, owner, "", account.allowance, now))
                account.balance += account.allowance
                account.allowance = 0
                account.latestWithdraw = now
            }
            "VoteWitnessContract" -> {
                val votes = if (mcash) mapOf(hex(v.get("vote_address").asString) to account.stake / unit())
                else v.getAsJsonArray("votes").associate { hex(it.asJsonObject.get("vote_address").asString) to it.asJsonObject.get("vote_count").asLong }
                check(votes.keys.all { w -> witnesses.any { it.address == w } }, "Witness does not exist")
                val power = if (mcash) account.stake / unit() else (account.frozenBandwidth + account.frozenEnergy) / unit()
                check(votes.values.all { it > 0 } && votes.values.sum() <= power, "The total number of votes is greater than the tronPower")
                if (dryRun) return
                unvote(account)
                account.votes.putAll(votes)
                votes.forEach { (w, n) -> witnesses.first { it.address == w }.votes += n }
                transfers.add(Transfer(hash, type, owner, votes.keys.first(), votes.values.sum(), now))
            }
            "StakeContract" -> {
                val amount = long("stake_amount")
                check(amount >= unit() && amount <= account.balance, "stake amount must be more than 1 and less than the balance")
                if (dryRun) return
                account.balance -= amount
                account.stake += amount
                account.stakeExpire = now + long("stake_duration") * DAY
                transfers.add(Transfer(hash, type, owner, "", amount, now))
            }
            "UnstakeContract" -> {
                check(account.stake > 0, "no stake")
                check(account.stakeExpire <= now, "It's not time to unstake")
                if (dryRun) return
                transfers.add(Transfer(hash, type, owner, "", account.stake, now))
                account.balance += account.stake
                account.stake = 0
                unvote(account)
            }
            else -> throw IllegalArgumentException("contract type $type is not supported")
        }
    }

    private fun unvote(account: Account) {
        account.votes.forEach { (w, n) -> witnesses.firstOrNull { it.address == w }?.let { it.votes -= n } }
        account.votes.clear()
    }

    private fun unit() = BigInteger.TEN.pow(decimals).toLong()

    private fun frozenJson(amount: Long, expire: Long) = JsonObject().apply {
        addProperty("frozen_balance", amount); addProperty("expire_time", expire)
    }

    private fun accountJson(address: String): JsonObject {
        val a = accounts[hex(address)] ?: return JsonObject()
        return JsonObject().apply {
            addProperty("address", hex(address))
            addProperty("balance", a.balance)
            addProperty("allowance", a.allowance)
            addProperty("latest_withdraw_time", a.latestWithdraw)
            if (mcash) {
                if (a.frozenBandwidth > 0) add("frozen_for_bandwidth", frozenJson(a.frozenBandwidth, a.frozenExpire))
                if (a.frozenEnergy > 0) add("frozen_for_energy", frozenJson(a.frozenEnergy, a.frozenExpire))
                if (a.stake > 0) add("stake", JsonObject().apply { addProperty("stake_amount", a.stake); addProperty("expiration_time", a.stakeExpire) })
                a.votes.entries.firstOrNull()?.let { (w, n) -> add("vote", JsonObject().apply { addProperty("vote_address", w); addProperty("vote_count", n) }) }
            } else {
                if (a.frozenBandwidth > 0) add("frozen", JsonArray().apply { add(frozenJson(a.frozenBandwidth, a.frozenExpire)) })
                if (a.frozenEnergy > 0) add("account_resource", JsonObject().apply { add("frozen_balance_for_energy", frozenJson(a.frozenEnergy, a.frozenExpire)) })
                if (a.votes.isNotEmpty()) add("votes", JsonArray().apply {
                    a.votes.forEach { (w, n) -> add(JsonObject().apply { addProperty("vote_address", w); addProperty("vote_count", n) }) }
                })
                add("assetV2", JsonArray().apply { a.assets.forEach { (k, n) -> add(JsonObject().apply { addProperty("key", k); addProperty("value", n) }) } })
            }
        }
    }

    /** Bandwidth: 5000 free points a day, 270 per transaction sent today; frozen coins give 1 point (bandwidth) or 30 (energy) a coin. */
    private fun resourceJson(a: Account): JsonObject {
        val owner = accounts.entries.first { it.value === a }.key
        val dayStart = System.currentTimeMillis() - DAY
        // Each transaction sent in the last 24 hours counts as a fixed 270 bandwidth points. On
        // TRON, a transaction costs as many points as its size in bytes.
        val used = transfers.count { it.from == owner && it.time > dayStart } * 270L
        val netLimit = a.frozenBandwidth / unit()
        // Energy is a fixed 30 a frozen coin, and EnergyUsed is always 0. On TRON, the energy a
        // frozen coin gives depends on the network's total frozen for energy.
        val energyLimit = a.frozenEnergy / unit() * 30
        val values = listOf(5000L, minOf(used, 5000L), netLimit, maxOf(0L, minOf(used - 5000L, netLimit)), energyLimit, 0L)
        val names = if (mcash) listOf("free_bandwidth_limit", "free_bandwidth_used", "bandwidth_limit", "bandwidth_used", "energy_limit", "energy_used")
        else listOf("freeNetLimit", "freeNetUsed", "NetLimit", "NetUsed", "EnergyLimit", "EnergyUsed")
        return JsonObject().apply { names.zip(values).forEach { (k, n) -> addProperty(k, n) } }
    }

    // ---------- explorer ----------

    private fun scan(path: String, call: Call): Answer {
        val p = call.params
        return when {
            path == "account/wallet" -> json(200, JsonObject().apply { add("data", tronscanWallet(p.getValue("address"))) })
            path == "transfer" -> json(200, JsonObject().apply { add("data", tronscanTransfers(p, trc20 = false)) })
            path == "token_trc20/transfers" -> json(200, JsonObject().apply { add("token_transfers", tronscanTransfers(p, trc20 = true)) })
            path == "vote/witness" -> json(200, JsonObject().apply {
                add("data", JsonArray().apply { witnesses.forEach { w -> add(witnessJson(w).apply { addProperty("witnessType", 1); addProperty("brokerage", 20) }) } })
            })
            path.startsWith("accounts/") -> json(200, mcashAccount(path.removePrefix("accounts/")))
            path == "transactions" -> json(200, mcashTransactions(p))
            path == "token_transfers" -> json(200, mcashTokenTransfers(p))
            path == "inventories" -> json(200, JsonObject().apply {
                val items = contracts[hex(p.getValue("contract_address"))]?.items?.get(hex(p.getValue("owner_address"))).orEmpty()
                add("items", JsonArray().apply { page(items, p).forEach { add(itemJson(it)) } })
            })
            path.startsWith("stats/rewards/") -> json(200, rewardStats(path.removePrefix("stats/rewards/")))
            path == "rewards" -> json(200, JsonObject().apply {
                add("items", JsonArray().apply {
                    page(rewards[hex(p.getValue("address"))].orEmpty().sortedByDescending { it.time }, p).forEach { r ->
                        add(JsonObject().apply { addProperty("block_number", r.block); addProperty("block_time", r.time); addProperty("amount", r.amount) })
                    }
                })
            })
            path == "witnesses" -> json(200, JsonObject().apply {
                val total = witnesses.sumOf { it.votes }.coerceAtLeast(1)
                add("items", JsonArray().apply {
                    witnesses.forEach { w ->
                        add(witnessJson(w).apply {
                            addProperty("owner_address", base58(w.address)); addProperty("status", "SUPERNODE")
                            addProperty("votes", w.votes); addProperty("votes_percentage", w.votes * 100.0 / total)
                        })
                    }
                })
            })
            else -> notFound(call)
        }
    }

    private fun <T> page(list: List<T>, p: Map<String, String>) =
        list.drop(p["start"]?.toIntOrNull() ?: 0).take(p["limit"]?.toIntOrNull() ?: 20)

    private fun witnessJson(w: Witness) = JsonObject().apply {
        addProperty("address", base58(w.address)); addProperty("name", w.name); addProperty("url", w.url)
        addProperty("realTimeVotes", w.votes); addProperty("annualizedRate", 4.5)
    }

    private fun itemJson(i: Item) = JsonObject().apply {
        addProperty("token_id", i.tokenId); addProperty("name", i.name); addProperty("image", i.image); addProperty("description", i.description)
    }

    private fun decimal(amount: BigInteger, decimals: Int) = amount.toBigDecimal().movePointLeft(decimals).stripTrailingZeros().toPlainString()

    /** tronscan's token list of an address: TRX (balance and frozen in TRX), TRC10 assets and TRC20 tokens. */
    private fun tronscanWallet(address: String) = JsonArray().apply {
        val owner = hex(address)
        val a = accounts[owner] ?: Account()
        fun entry(id: String, name: String, abbr: String, decimals: Int, type: String, balance: BigInteger) = JsonObject().apply {
            addProperty("token_id", id); addProperty("token_name", name); addProperty("token_abbr", abbr)
            addProperty("token_decimal", decimals); addProperty("token_type", type); addProperty("token_url", "")
            addProperty("balance", decimal(balance, decimals))
        }
        add(entry("0", "trx", "trx", decimals, "trc10", a.balance.toBigInteger()).apply {
            addProperty("frozen", decimal((a.frozenBandwidth + a.frozenEnergy).toBigInteger(), decimals))
        })
        a.assets.forEach { (id, n) -> add(entry(id, id, id, 0, "trc10", n.toBigInteger())) }
        contracts.forEach { (c, t) -> t.balances[owner]?.let { add(entry(base58(c), t.name, t.symbol, t.decimals, "trc20", it)) } }
    }

    private fun tronscanTransfers(p: Map<String, String>, trc20: Boolean) = JsonArray().apply {
        val owner = hex(p["address"] ?: p.getValue("relatedAddress"))
        val token = p["tokens"]?.takeIf { it.isNotEmpty() && it != "_" }
        val list = transfers.filter { (it.from == owner || it.to == owner) && it.to.isNotEmpty() }
            .filter { if (trc20) it.type == "TriggerSmartContract" else it.type == "TransferContract" || it.type == "TransferAssetContract" }
            .filter { token == null || it.token == (if (trc20) hex(token) else token) }
            .sortedByDescending { it.time }
        page(list, p).forEach { t ->
            val c = t.token?.let { contracts[it] }
            add(JsonObject().apply {
                addProperty(if (trc20) "transaction_id" else "transactionHash", t.hash)
                addProperty(if (trc20) "from_address" else "transferFromAddress", base58(t.from))
                addProperty(if (trc20) "to_address" else "transferToAddress", base58(t.to))
                addProperty(if (trc20) "block_ts" else "timestamp", t.time)
                addProperty(if (trc20) "quant" else "amount", t.amount)
                addProperty("confirmed", true)
                add("tokenInfo", JsonObject().apply {
                    addProperty("tokenId", if (c != null) base58(t.token) else t.token ?: "_")
                    addProperty("tokenName", c?.name ?: t.token ?: "trx"); addProperty("tokenAbbr", c?.symbol ?: t.token ?: "trx")
                    addProperty("tokenDecimal", c?.decimals ?: if (t.token == null) decimals else 0)
                    addProperty("tokenType", if (c != null) "trc20" else "trc10"); addProperty("tokenLogo", "")
                })
            })
        }
    }

    /** mcashscan's token_map: the native coin under "0" and the named contracts under their base58 address. */
    private fun tokenMap(contractKeys: Collection<String>, native: Boolean) = JsonObject().apply {
        if (native) add("0", JsonObject().apply {
            addProperty("chainCode", symbol); addProperty("name", symbol); addProperty("symbol", symbol); addProperty("decimals", decimals)
        })
        contractKeys.forEach { c ->
            val t = contracts.getValue(c)
            add(base58(c), JsonObject().apply {
                addProperty("chainCode", symbol); addProperty("name", t.name); addProperty("symbol", t.symbol)
                addProperty("decimals", t.decimals); addProperty("type", "mrc20"); addProperty("nft", t.nft); addProperty("logo_url", "")
            })
        }
    }

    private fun mcashAccount(address: String): JsonObject {
        val owner = hex(address)
        val a = accounts[owner] ?: Account()
        val held = contracts.filter { it.value.balances[owner] != null }.keys
        return JsonObject().apply {
            addProperty("address", base58(owner))
            addProperty("balance", a.balance)
            addProperty("allowance", a.allowance)
            add("frozen_for_bandwidth", frozenJson(a.frozenBandwidth, a.frozenExpire))
            add("frozen_for_energy", frozenJson(a.frozenEnergy, a.frozenExpire))
            add("stake", JsonObject().apply { addProperty("stake_amount", a.stake) })
            add("token_balances", JsonArray().apply {
                held.forEach { c -> add(JsonObject().apply { addProperty("contract_address", base58(c)); addProperty("balance", contracts.getValue(c).balances[owner]) }) }
            })
            add("assets_balances", JsonArray().apply {
                a.assets.forEach { (id, n) -> add(JsonObject().apply { addProperty("asset_id", id); addProperty("balance", n) }) }
            })
            add("token_map", tokenMap(held, native = false))
        }
    }

    private fun mcashTransactions(p: Map<String, String>): JsonObject {
        val owner = hex(p.getValue("address"))
        val asset = p["asset_id"]
        val list = transfers.filter { (it.from == owner || it.to == owner) && it.to.isNotEmpty() && it.type != "TriggerSmartContract" }
            .filter { asset == null || it.token == asset || (it.token == null && asset in setOf("", "0")) }
            .sortedByDescending { it.time }
        return JsonObject().apply {
            add("items", JsonArray().apply {
                page(list, p).forEach { t ->
                    add(JsonObject().apply {
                        addProperty("hash", t.hash); addProperty("owner_address", base58(t.from)); addProperty("to_address", base58(t.to))
                        addProperty("timestamp", t.time); addProperty("amount", t.amount); addProperty("asset_id", t.token.orEmpty())
                        addProperty("contract_result", "OK"); add("contract_data", JsonObject().apply { addProperty("memo", t.memo) })
                    })
                }
            })
            add("token_map", tokenMap(emptyList(), native = true))
        }
    }

    private fun mcashTokenTransfers(p: Map<String, String>): JsonObject {
        val owner = hex(p.getValue("address"))
        val contract = hex(p.getValue("contract_address"))
        val list = transfers.filter { it.token == contract && (it.from == owner || it.to == owner) }.sortedByDescending { it.time }
        return JsonObject().apply {
            add("items", JsonArray().apply {
                page(list, p).forEach { t ->
                    add(JsonObject().apply {
                        addProperty("transaction_hash", t.hash); addProperty("from_address", base58(t.from))
                        addProperty("to_address", if (t.to.isEmpty()) "" else base58(t.to)); addProperty("timestamp", t.time); addProperty("amount", t.amount)
                    })
                }
            })
            add("token_map", tokenMap(listOf(contract), native = false))
        }
    }

    /** Reward totals of an address over the last day, week, month and year, and the latest reward. */
    private fun rewardStats(address: String): JsonObject {
        val list = rewards[hex(address)].orEmpty()
        val now = System.currentTimeMillis()
        fun since(days: Long) = list.filter { it.time > now - days * DAY }.sumOf { it.amount }
        return JsonObject().apply {
            list.maxByOrNull { it.time }?.let { r -> add("latest", JsonObject().apply { addProperty("amount", r.amount) }) }
            addProperty("1d", since(1)); addProperty("7d", since(7)); addProperty("1m", since(30)); addProperty("1y", since(365))
            addProperty("totals", list.sumOf { it.amount })
        }
    }

    companion object {
        const val DAY = 86_400_000L

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        fun hexOf(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
