// Stand-in for the FIO Protocol API nodes (fio.eosphere.io, testnet.fioprotocol.io), the /v1/chain
// paths FIOChannel and FioSdk call: the FIO names and domains of a public key, the public
// addresses a FIO address maps per chain and token (get_pub_address, and the fionames table row
// with its expiry and bundle count), the fee of each action, FIO balances, the chain head and a
// block for the transaction header, fund requests (pending for the payer, sent for the payee, the
// content kept sealed as the app sends it) and OBT records. A pushed transaction (as the
// wallet-core stand-in signs it: the packed request with its signer's key) is refused for another
// chain, a fee above its max_fee or a balance below the fee; otherwise its fee is taken and its
// action applied (add/remove public addresses, renew, new/reject/cancel fund request, record OBT,
// transfer). Errors take the API's shape: {type, message, fields[{name, value, error}]}.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.Hash
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class FioNode : StandInServer.Handler {
    override val hosts = setOf("fio.eosphere.io", "testnet.fioprotocol.io")

    private val chainIds = mapOf(
        "fio.eosphere.io" to "21dcae42c0182200e93f954a074011f9048a7624c6fe81d3c9541a614a88bd1c",
        "testnet.fioprotocol.io" to "b20901380af44ef59c5918439a1f9a41d83669020319a80574b804a5f95cbd7e"
    )

    /** A FIO address owned by [owner] (a FIO public key): expiry in unix seconds, free bundled transactions. */
    class Name(val name: String, val owner: String, var expiration: Long, var bundle: Int = 100)

    /** A fund request or, once paid, its OBT record; [content] as the app sealed it. */
    class Request(
        val id: Int, val payer: String, val payee: String, val payerKey: String, val payeeKey: String,
        val content: String, val time: Instant, var status: String = "requested"
    ) {
        var obtContent: String? = null
    }

    /** Registered FIO addresses: for each, the public address by "CHAIN:TOKEN" (token `*` for any token of the chain). */
    val names = mutableMapOf<String, MutableMap<String, String>>()
    val owned = mutableMapOf<String, Name>()
    val domains = mutableMapOf<String, String>()

    /** FIO balances in SUFs (10^-9 FIO) by public key. */
    val balances = mutableMapOf<String, Long>()

    /** Fees in SUFs by end_point. */
    val fees = mutableMapOf(
        "add_pub_address" to 400_000_000L, "remove_pub_address" to 400_000_000L,
        "renew_fio_address" to 40_000_000_000L, "new_funds_request" to 800_000_000L,
        "reject_funds_request" to 400_000_000L, "cancel_funds_request" to 600_000_000L,
        "record_obt_data" to 800_000_000L, "transfer_tokens_pub_key" to 2_000_000_000L
    )
    val requests = mutableListOf<Request>()
    private var headBlock = 1000L

    /** Maps [publicAddress] for [chain] (and [token]) under the FIO address [name], registering it if new. */
    fun register(name: String, chain: String, publicAddress: String, token: String = chain) {
        names.getOrPut(name.lowercase()) { mutableMapOf() }["${chain.uppercase()}:${token.uppercase()}"] = publicAddress
    }

    /** Registers [name] to the FIO key [owner] (mapping FIO to it), expiring in a year. */
    fun registerName(name: String, owner: String): Name {
        register(name, "FIO", owner)
        return Name(name.lowercase(), owner, Instant.now().epochSecond + 365L * 86400).also { owned[it.name] = it }
    }

    private val nameFormat = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?@[a-z0-9]([a-z0-9-]*[a-z0-9])?$", RegexOption.IGNORE_CASE)
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)

    @Synchronized
    override fun answer(call: Call): Answer {
        val body = call.json() as? JsonObject ?: JsonObject()
        fun str(key: String) = body.get(key)?.asString.orEmpty()
        return when (call.path) {
            "/v1/chain/get_pub_address" -> {
                val name = str("fio_address")
                val chain = str("chain_code").uppercase()
                val token = str("token_code").uppercase()
                when {
                    name.length !in 3..64 || !nameFormat.matches(name) || "--" in name -> invalid("fio_address", name, "Invalid FIO Address")
                    !Regex("^[A-Z0-9]{1,10}$").matches(chain) -> invalid("chain_code", chain, "Invalid Chain Code")
                    else -> names[name.lowercase()]?.let { it["$chain:$token"] ?: it["$chain:*"] }
                        ?.let { json(200, JsonObject().apply { addProperty("public_address", it) }) }
                        ?: json(404, JsonObject().apply { addProperty("message", "Public address not found") })
                }
            }
            "/v1/chain/get_fio_names" -> {
                val key = str("fio_public_key")
                val mine = owned.values.filter { it.owner == key }
                val myDomains = domains.filterValues { it == key }.keys
                if (mine.isEmpty() && myDomains.isEmpty()) json(404, JsonObject().apply { addProperty("message", "No FIO names") })
                else json(200, JsonObject().apply {
                    add("fio_domains", JsonArray().apply {
                        myDomains.forEach { d -> add(JsonObject().apply {
                            addProperty("fio_domain", d); addProperty("expiration", time.format(Instant.now().plusSeconds(365L * 86400))); addProperty("is_public", 0)
                        }) }
                    })
                    add("fio_addresses", JsonArray().apply {
                        mine.forEach { n -> add(JsonObject().apply {
                            addProperty("fio_address", n.name); addProperty("expiration", time.format(Instant.ofEpochSecond(n.expiration)))
                        }) }
                    })
                })
            }
            "/v1/chain/get_table_rows" -> {
                // The fionames row at or above lower_bound on the name-hash index (first 16 bytes of the SHA-1 of the name).
                val bound = str("lower_bound")
                val row = owned.values.map { nameHash(it.name) to it }.sortedBy { it.first }.firstOrNull { it.first >= bound }?.second
                json(200, JsonObject().apply {
                    add("rows", JsonArray().apply { row?.let { add(nameRow(it)) } })
                    addProperty("more", false)
                })
            }
            "/v1/chain/get_fee" -> {
                val endPoint = str("end_point")
                fees[endPoint]?.let { fee -> json(200, JsonObject().apply { addProperty("fee", fee) }) }
                    ?: invalid("end_point", endPoint, "Invalid end point")
            }
            "/v1/chain/get_fio_balance" -> json(200, JsonObject().apply {
                addProperty("balance", balances[str("fio_public_key")] ?: 0L)
            })
            "/v1/chain/get_info" -> json(200, JsonObject().apply {
                addProperty("chain_id", chainIds[call.host])
                addProperty("head_block_num", headBlock)
                addProperty("last_irreversible_block_num", headBlock - 1)
            })
            "/v1/chain/get_block" -> json(200, JsonObject().apply {
                addProperty("block_num", body.get("block_num_or_id")?.asLong ?: headBlock)
                addProperty("ref_block_prefix", (body.get("block_num_or_id")?.asLong ?: headBlock) * 7919 % 4294967291L)
            })
            "/v1/chain/get_pending_fio_requests" -> requestList("requests", body) { it.payerKey == str("fio_public_key") && it.status == "requested" }
            "/v1/chain/get_sent_fio_requests" -> requestList("requests", body) { it.payeeKey == str("fio_public_key") }
            "/v1/chain/get_obt_data" -> requestList("obt_data_records", body) {
                it.obtContent != null && str("fio_public_key") in setOf(it.payerKey, it.payeeKey)
            }
            "/v1/chain/push_transaction" -> push(call.host, body)
            else -> notFound(call)
        }
    }

    private fun nameHash(name: String) = java.security.MessageDigest.getInstance("SHA-1").digest(name.toByteArray()).take(16).joinToString("") { "%02x".format(it) }

    private fun nameRow(n: Name) = JsonObject().apply {
        addProperty("name", n.name)
        addProperty("owner_account", n.owner)
        addProperty("expiration", n.expiration)
        addProperty("bundleeligiblecountdown", n.bundle)
        add("addresses", JsonArray().apply {
            names[n.name].orEmpty().forEach { (code, address) ->
                add(JsonObject().apply {
                    addProperty("chain_code", code.substringBefore(':'))
                    addProperty("token_code", code.substringAfter(':'))
                    addProperty("public_address", address)
                })
            }
        })
    }

    private fun requestList(key: String, body: JsonObject, which: (Request) -> Boolean): Answer {
        val limit = body.get("limit")?.asInt ?: 100
        val offset = body.get("offset")?.asInt ?: 0
        val found = requests.filter(which).sortedByDescending { it.id }
        return json(200, JsonObject().apply {
            add(key, JsonArray().apply {
                found.drop(offset).take(limit).forEach { r ->
                    add(JsonObject().apply {
                        addProperty("fio_request_id", r.id)
                        addProperty("payer_fio_address", r.payer)
                        addProperty("payee_fio_address", r.payee)
                        addProperty("payer_fio_public_key", r.payerKey)
                        addProperty("payee_fio_public_key", r.payeeKey)
                        addProperty("content", if (key == "obt_data_records") r.obtContent else r.content)
                        addProperty("time_stamp", time.format(r.time))
                        addProperty("status", r.status)
                    })
                }
            })
            addProperty("more", maxOf(0, found.size - offset - limit))
        })
    }

    /** Applies a pushed transaction: the packed request the signer made, its signer's key in `address`. */
    private fun push(host: String, body: JsonObject): Answer {
        val packed = body.get("packed_trx")?.asString ?: return invalid("packed_trx", "", "Missing packed transaction")
        val tx = JsonParser.parseString(String(unhex(packed), Charsets.UTF_8)).asJsonObject
        fun s(key: String) = tx.get(key)?.asString.orEmpty()
        if (s("chain_id") != chainIds[host]) return invalid("chain_id", s("chain_id"), "Invalid chain id")
        val actor = s("address")
        val endPoint = when (s("command")) {
            "addpubaddress" -> "add_pub_address"; "removepubaddress" -> "remove_pub_address"
            "renewfioaddress" -> "renew_fio_address"; "newfundsrequest" -> "new_funds_request"
            "rejectfundsrequest" -> "reject_funds_request"; "cancelfundsrequest" -> "cancel_funds_request"
            "recordobt" -> "record_obt_data"; "transfer" -> "transfer_tokens_pub_key"
            else -> return invalid("action", s("command"), "Unknown action")
        }
        val fee = fees.getValue(endPoint)
        val maxFee = s("fee").toLongOrNull() ?: 0L
        if (fee > maxFee) return invalid("max_fee", s("fee"), "Fee exceeds supplied maximum.")
        if ((balances[actor] ?: 0L) < fee) return invalid("max_fee", s("fee"), "Insufficient funds to cover fee")
        // The fee is taken first (and given back when the action fails).
        balances[actor] = (balances[actor] ?: 0L) - fee
        val name = owned[s("fio_address").lowercase()]?.takeIf { it.owner == actor }
        val request = requests.firstOrNull { it.id.toString() == s("fio_request_id") && it.status == "requested" }
        val notOwned = "fio_address" to "FIO Address not registered to signer"
        val noRequest = "fio_request_id" to "No such FIO Request"
        val problem: Pair<String, String>? = when (endPoint) {
            "add_pub_address", "remove_pub_address" -> if (name == null) notOwned else {
                tx.getAsJsonArray("public_addresses").map { it.asJsonObject }.forEach { a ->
                    val code = "${a.get("chain_code").asString.uppercase()}:${a.get("token_code").asString.uppercase()}"
                    if (endPoint == "add_pub_address") names.getOrPut(name.name) { mutableMapOf() }[code] = a.get("public_address").asString
                    else names[name.name]?.remove(code)
                }
                null
            }
            "renew_fio_address" -> if (name == null) notOwned else { name.expiration += 365L * 86400; name.bundle += 100; null }
            "new_funds_request" -> {
                val payer = owned[s("payer_fio_name").lowercase()]
                if (payer == null) "payer_fio_address" to "No such FIO Address"
                else if (owned[s("payee_fio_name").lowercase()]?.owner != actor) notOwned
                else {
                    requests += Request(requests.size + 1, payer.name, s("payee_fio_name").lowercase(), payer.owner, actor, s("content"), Instant.now())
                    null
                }
            }
            "record_obt_data" -> if (request?.payerKey != actor) noRequest else { request!!.status = "sent_to_blockchain"; request.obtContent = s("content"); null }
            "reject_funds_request" -> if (request?.payerKey != actor) noRequest else { request!!.status = "rejected"; null }
            "cancel_funds_request" -> if (request?.payeeKey != actor) noRequest else { request!!.status = "cancelled"; null }
            else -> {
                val amount = s("amount").toLongOrNull() ?: 0L
                if ((balances[actor] ?: 0L) < amount) "amount" to "Insufficient balance"
                else { balances[s("payee_public_key")] = (balances[s("payee_public_key")] ?: 0L) + amount; balances[actor] = balances.getValue(actor) - amount; null }
            }
        }
        if (problem != null) {
            balances[actor] = balances.getValue(actor) + fee
            return invalid(problem.first, "", problem.second)
        }
        headBlock++
        val id = Hash.sha256(unhex(packed)).joinToString("") { "%02x".format(it) }
        return json(200, JsonObject().apply {
            addProperty("transaction_id", id)
            add("processed", JsonObject().apply { addProperty("id", id); addProperty("block_num", headBlock) })
        })
    }

    private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun invalid(field: String, value: String, error: String) = json(400, JsonObject().apply {
        addProperty("type", "invalid_input")
        addProperty("message", "An invalid request was sent in, please check the nested errors for details.")
        add("fields", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("name", field)
                addProperty("value", value)
                addProperty("error", error)
            })
        })
    })
}
