// Stand-in for the app's own backend hosts (api., service. and dapps.wallet.example): what the
// app posts is kept as the real server would keep it, and each answer is computed from that state.
// The MCASH address book (mcashbook) keeps the labels of addresses and each wallet's favourites.
// The display flag's answer carries the remote config: the UTXO chains' nodes, the Divi explorer
// and the CoinGecko ids of the token names that do not form them.
// The Pro server (api.wallet.example/midas-pro) answers unpaid: it grants no trial, a purchase
// request stays an unpaid order, and only a test's own call (proEmails) makes an account Pro.
// The token price service (api.wallet-backend.example/token/v1/prices) prices the asked codes a
// test set in tokenPrices, in USD with the 24 h change, and leaves the others out (404 when it
// knows none of them).
// The badges (badges/v1/getall) are the badges the server awards, each counting the badge events
// of its type the user posted (badges/v1/add), achieved once the count reaches what it requires.
// The notification server (service.wallet.example/notification) keeps each device's inbox, paged
// newest first, its read marks and the group types the device turned off (which get no notices).
// The lucky-wheel server (api.wallet.example/lucky/) is LuckyServer, at the end of this file.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import standin.StandInServer.Companion.ok
import kotlin.random.Random

class WalletBackend : StandInServer.Handler {
    override val hosts = setOf("api.wallet.example", "service.wallet.example", "dapps.wallet.example", "api.wallet-backend.example")

    val fcmTokens = mutableMapOf<String, String>()
    val invites = mutableListOf<JsonObject>()
    /** The lucky-wheel server (LuckyServer below); the invite code each device entered. */
    val lucky = LuckyServer()
    val luckyReferrals get() = lucky.referrals
    val badgeEvents = mutableListOf<JsonObject>()
    /** A badge the server awards: its group and level, the event type it counts and how many it requires. */
    class Badge(val id: Int, val name: String, val group: String, val level: String, val type: String, val require: Int, val description: String)
    val badges = mutableListOf(
        Badge(1, "First wallet", "Wallet", "Bronze", "addwallet", 1, "Add a wallet"),
        Badge(2, "Wallet keeper", "Wallet", "Silver", "addwallet", 3, "Add three wallets"),
        Badge(3, "Holder", "Wallet", "Bronze", "store", 1, "Keep tokens in the wallet"),
        Badge(4, "Friend", "Community", "Bronze", "refer", 1, "Invite a friend"),
        Badge(5, "Connected", "Community", "Silver", "facebook", 1, "Link a Facebook account"))
    /** The wallet addresses each device posted, by chain code. */
    val addresses = mutableMapOf<String, String>()
    /** The transfers the app logged. */
    val transferLogs = mutableListOf<JsonObject>()
    /** The exchange orders and cancels the app logged. */
    val exchangeLogs = mutableListOf<JsonObject>()
    /** A notification in a device's inbox. */
    class Notice(val id: Int, val title: String, val body: String, val groupType: String, val timestamp: Long, var read: Boolean = false)
    /** Each device's inbox, oldest first. */
    val inbox = mutableMapOf<String, MutableList<Notice>>()
    /** The group types each device turned off. */
    val disabledGroups = mutableMapOf<String, MutableSet<String>>()
    private var lastNotice = 0

    /** Sends [device] a notification, unless it turned off [groupType]; the notice kept, or null. */
    fun notify(device: String, title: String, body: String, groupType: String): Notice? {
        if (groupType in disabledGroups[device].orEmpty()) return null
        lastNotice++
        return Notice(lastNotice, title, body, groupType, 1_700_000_000L + lastNotice * 60).also { inbox.getOrPut(device) { mutableListOf() }.add(it) }
    }
    /** The default token list the server serves (items as the app reads them: code, chainCode, symbol...). */
    val defaultTokens = mutableListOf<JsonObject>()

    /** The MCASH address book: the label each address is known by. */
    val labels = mutableMapOf<String, String>()
    /** The book's contacts each wallet address marked as favourite. */
    val favourites = mutableMapOf<String, MutableSet<String>>()
    /** The Pro price plans the server offers (id, type, amount, description, token). */
    val proPrices = mutableListOf<JsonObject>(JsonObject().apply {
        addProperty("id", 1); addProperty("type", 1); addProperty("amount", 100)
        addProperty("description", "Pro, one year"); addProperty("token", "MCASH")
    })
    /** The purchase orders asked for, each with its plan and e-mail; none is ever paid here. */
    val proOrders = mutableListOf<JsonObject>()
    /** The accounts that are Pro: only a test puts one here. */
    val proEmails = mutableSetOf<String>()
    /** The device each Pro account is bound to. */
    val proDevices = mutableMapOf<String, String>()

    /** A token the price service knows: its USD price, 24 h change in percent and decimals. */
    class TokenPrice(val rate: Double, val change: Double, val decimals: Int = 18)
    /** The tokens the price service knows, by code; asked only for others, it answers 404. */
    val tokenPrices = mutableMapOf<String, TokenPrice>()

    /** Whether the display flag the dapps host serves is on (the debug screens of the app). */
    var displayFlag = false
    /**
     * The remote config served beside the display flag (the keys ChainConfig.loadConfig reads): each
     * chain's Blockbook node URLs, the Infura project paths and the Divi explorer (chainz) nodes.
     */
    val blockbookNodes = linkedMapOf<String, List<String>>()
    val infuraKeys = mutableListOf("v3/stand-in")
    val chainzNodes = mutableListOf<String>()
    /** The remote config's coingecko_config: CoinGecko ids by joined token name (map_id); symbols left unpriced. */
    val coinGeckoIds = linkedMapOf("bnbsmartchain" to "binancecoin", "tetherusd" to "tether")
    val priceIgnores = mutableListOf<String>()

    override fun answer(call: Call): Answer {
        val body = runCatching { call.json() as? JsonObject }.getOrNull() ?: JsonObject()
        if (call.host == "api.wallet.example" && call.path.startsWith("/lucky/")) return lucky.answer(call, body)
        return when (call.host + call.path) {
            "dapps.wallet.example/api/wallet-display" -> ok(JsonObject().apply {
                addProperty("display", displayFlag)
                add("trezor_blockbook", JsonObject().apply { blockbookNodes.forEach { (chain, urls) -> add(chain, array(urls)) } })
                add("infura_api", array(infuraKeys))
                add("chainz_api", array(chainzNodes))
                add("coingecko_config", JsonObject().apply {
                    add("map_id", JsonObject().apply { coinGeckoIds.forEach { (name, id) -> addProperty(name, id) } })
                    add("price_ignores", array(priceIgnores))
                })
            })
            "service.wallet.example/notification/v1/register" -> {
                val device = body.get("deviceUUID").asString
                fcmTokens[device] = body.get("devicePushToken")?.asString.orEmpty()
                ok(JsonObject().apply { addProperty("deviceUUID", device) })
            }
            "service.wallet.example/notification/v1/count" ->
                json(200, JsonObject().apply { addProperty("data", inbox[call.params["deviceUUID"]].orEmpty().count { !it.read }) })
            "service.wallet.example/notification/v1" -> {
                // A page of the inbox, newest first, after the id `previous` names; `previous` of the answer names the next page.
                val type = call.params["groupType"].orEmpty()
                val after = call.params["previous"].orEmpty().toIntOrNull() ?: Int.MAX_VALUE
                val found = inbox[call.params["deviceUUID"]].orEmpty().filter { (type.isEmpty() || it.groupType == type) && it.id < after }.sortedByDescending { it.id }
                val page = found.take(call.params["limit"]?.toIntOrNull() ?: 20)
                ok(JsonObject().apply {
                    addProperty("previous", if (found.size > page.size) page.last().id.toString() else "")
                    add("items", JsonArray().apply {
                        page.forEach { n ->
                            add(JsonObject().apply {
                                addProperty("id", n.id); addProperty("title", n.title); addProperty("body", n.body)
                                addProperty("groupType", n.groupType); addProperty("timestamp", n.timestamp); addProperty("read", n.read)
                            })
                        }
                    })
                })
            }
            "service.wallet.example/notification/v1/groupType/config" -> groupConfig(call.params["deviceUUID"].orEmpty())
            "service.wallet.example/notification/v1/groupType/enable", "service.wallet.example/notification/v1/groupType/disable" -> {
                val off = disabledGroups.getOrPut(call.params["deviceUUID"].orEmpty()) { mutableSetOf() }
                if (call.path.endsWith("enable")) off.remove(call.params["groupType"]) else off.add(call.params["groupType"].orEmpty())
                groupConfig(call.params["deviceUUID"].orEmpty())
            }
            "service.wallet.example/notification/v1/readAll" -> {
                inbox[call.params["deviceUUID"]].orEmpty().forEach { it.read = true }
                ok(JsonObject())
            }
            "service.wallet.example/notification/v1/delete", "service.wallet.example/notification/v1/deleteIDs" -> {
                val device = call.params["deviceUUID"] ?: body.get("deviceUUID")?.asString
                val ids = call.params["notificationID"]?.let { listOf(it.toInt()) } ?: body.getAsJsonArray("notificationIds")?.map { it.asInt }.orEmpty()
                val removed = inbox[device]?.removeAll { it.id in ids } ?: false
                if (removed) ok(JsonObject().apply { addProperty("deleted", ids.size) })
                else json(404, JsonObject().apply { addProperty("success", false); addProperty("message", "no such notification") })
            }
            "api.wallet.example/user/v1/invites" -> {
                invites.add(body)
                ok(JsonObject().apply { addProperty("count", invites.size) })
            }
            "api.wallet.example/badges/v1/add" -> {
                badgeEvents.add(body)
                ok(JsonObject())
            }
            "api.wallet.example/badges/v1/getall" -> {
                val user = call.params["userId"]
                val counted = badges.map { badge -> badge to badgeEvents.count { it.get("type")?.asString == badge.type &&
                        (it.get("data") as? JsonObject)?.get("userId")?.asString == user } }
                json(200, JsonObject().apply {
                    addProperty("score", counted.count { it.second >= it.first.require })
                    add("badges", JsonArray().apply {
                        counted.groupBy { it.first.group }.forEach { (group, list) ->
                            add(JsonObject().apply {
                                addProperty("name", group); addProperty("image", ""); addProperty("total", list.size)
                                add("badges", JsonArray().apply {
                                    list.forEach { (badge, count) ->
                                        add(JsonObject().apply {
                                            add("badges", JsonObject().apply { addProperty("id", badge.id); addProperty("name", badge.name) })
                                            addProperty("image", ""); addProperty("status", count >= badge.require)
                                            addProperty("require_value", badge.require); addProperty("current_value", minOf(count, badge.require))
                                            addProperty("level", badge.level); addProperty("des", badge.description)
                                        })
                                    }
                                })
                            })
                        }
                    })
                })
            }
            "api.wallet-backend.example/token/v1/prices" -> {
                val known = body.getAsJsonArray("fromCodes").map { it.asString }.filter { it in tokenPrices }
                if (known.isEmpty()) json(404, JsonObject().apply { addProperty("success", false); addProperty("message", "unknown tokens") })
                else ok(JsonObject().apply {
                    add("items", JsonObject().apply {
                        known.forEach { code ->
                            val price = tokenPrices.getValue(code)
                            add(code, JsonObject().apply {
                                addProperty("code", code); addProperty("symbol", code.substringAfter('@')); addProperty("decimals", price.decimals)
                                add("rates", JsonObject().apply {
                                    add("USD", JsonObject().apply { addProperty("rate", price.rate); addProperty("percentChange24h", price.change) })
                                })
                            })
                        }
                    })
                })
            }
            "api.wallet.example/token/v1/default" -> {
                // Only the chains the app asks for; the hash names this version of the list.
                val chains = call.params["chains"].orEmpty().split(',').toSet()
                val items = JsonArray().apply { defaultTokens.filter { it.get("chainCode").asString in chains }.forEach(::add) }
                ok(JsonObject().apply {
                    addProperty("hash", defaultTokens.toString().hashCode().toLong())
                    add("items", items)
                })
            }
            "api.wallet.example/device/v1/addresses" -> {
                body.getAsJsonArray("addresses").forEach { addresses[it.asJsonObject.get("code").asString] = it.asJsonObject.get("address").asString }
                ok(JsonObject().apply { addProperty("count", addresses.size) })
            }
            "api.wallet.example/statistic/v1/transfer" -> {
                body.getAsJsonArray("items").forEach { transferLogs.add(it.asJsonObject) }
                ok(JsonObject().apply { addProperty("count", transferLogs.size) })
            }
            "api.wallet.example/exchange/v1/log/exchange" -> {
                body.getAsJsonArray("logs").forEach { exchangeLogs.add(it.asJsonObject) }
                ok(JsonObject().apply { addProperty("count", exchangeLogs.size) })
            }
            "api.wallet.example/mcashbook/contact/get-contact" -> {
                // The labelled addresses whose label holds the typed text, the wallet's favourites first.
                val text = call.params["label"].orEmpty()
                val marked = favourites[call.params["address"]].orEmpty()
                val found = labels.filter { it.value.contains(text, ignoreCase = true) }.keys.sortedBy { it !in marked }
                json(200, JsonObject().apply {
                    add("data", JsonArray().apply {
                        found.forEach { address ->
                            add(JsonObject().apply {
                                addProperty("label", labels[address])
                                addProperty("address", address)
                                addProperty("isFriend", if (address in marked) 1 else 0)
                            })
                        }
                    })
                })
            }
            "api.wallet.example/mcashbook/relation/create" -> {
                // Level 1 marks the contact as the wallet's favourite, level 0 clears the mark.
                val marked = favourites.getOrPut(body.get("from").asString) { mutableSetOf() }
                val to = body.get("to").asString
                if (body.get("level").asInt == 1) marked.add(to) else marked.remove(to)
                ok(JsonObject().apply { addProperty("isFriend", if (to in marked) 1 else 0) })
            }
            "api.wallet.example/midas-pro/price/v2" -> pro(JsonArray().apply { proPrices.forEach(::add) })
            "api.wallet.example/midas-pro/user/info" -> {
                val email = call.params["email"].orEmpty()
                val pro = email in proEmails
                pro(JsonObject().apply {
                    addProperty("email", email)
                    addProperty("is_midas_pro", pro)
                    addProperty("is_new", false)
                    addProperty("is_trial_version", false)
                    addProperty("expired", 0)
                    addProperty("is_active", pro && proDevices[email] == call.params["device_id"])
                })
            }
            "api.wallet.example/midas-pro/user/set-device" -> {
                val email = call.params["email"].orEmpty()
                if (email !in proEmails) json(200, JsonObject().apply { addProperty("response_code", 403); addProperty("data", "Not a Pro account") })
                else { proDevices[email] = call.params["device_id"].orEmpty(); pro(JsonObject()) }
            }
            "api.wallet.example/midas-pro/purchase-order/trial-request" ->
                json(200, JsonObject().apply { addProperty("response_code", 400); addProperty("data", "No trial is available") })
            "api.wallet.example/midas-pro/purchase-order/pro-request" -> {
                val plan = proPrices.firstOrNull { it.get("id").asString == call.params["type"] }
                if (plan == null) json(200, JsonObject().apply { addProperty("response_code", 404); addProperty("data", "No such plan") })
                else {
                    val order = JsonObject().apply {
                        addProperty("id", proOrders.size + 1)
                        addProperty("email", call.params["email"].orEmpty())
                        addProperty("type", plan.get("id").asInt)
                        addProperty("paid", false)
                    }
                    proOrders.add(order)
                    pro(JsonObject().apply {
                        add("order", order)
                        add("payment", JsonObject().apply {
                            addProperty("scheme", "mcashchain")
                            addProperty("address", PRO_PAYMENT_ADDRESS)
                            addProperty("amount", plan.get("amount").asInt)
                            addProperty("symbol", plan.get("token").asString)
                            addProperty("memo", "pro-order-" + order.get("id").asInt)
                        })
                    })
                }
            }
            else -> notFound(call)
        }
    }

    /** Each group type of the device's notifications, with whether it is on. */
    private fun groupConfig(device: String) = ok(JsonArray().apply {
        listOf("balance", "reward", "whale", "market", "midas").forEach { type ->
            add(JsonObject().apply { addProperty("groupType", type); addProperty("active", type !in disabledGroups[device].orEmpty()) })
        }
    })

    /** The Pro server wraps its data as {response_code, data}. */
    private fun pro(data: com.google.gson.JsonElement) = json(200, JsonObject().apply {
        addProperty("response_code", 200)
        add("data", data)
    })

    private fun array(items: List<String>) = JsonArray().apply { items.forEach(::add) }

    companion object {
        /** The address the Pro server asks payments to. */
        const val PRO_PAYMENT_ADDRESS = "MProPaymentAddress0000000000000000"
    }
}

/**
 * Stand-in for the lucky-wheel server, a part of the app's own backend (api.wallet.example/lucky/),
 * answered through WalletBackend: each device's user (spins, free spins, invite code, the code it
 * entered), the prize list the wheel draws from, the prizes won and their claims, each chain's
 * auto-claim address, and spin purchases paid with an MCASH transfer to the server's wallet (the
 * purchase's memo names it; the transfer is read from the MCASH node's stand-in), and the rewarded
 * ads' server-side verification callback (a turn or a doubled next prize, while the user's ads last). The claim's
 * signature is not checked: the app's native key is a stand-in without the real secret.
 */
class LuckyServer {
    /** A device's user: its turns, free (captcha) spins and codes. */
    class User(val id: Int, val device: String, val inviteCode: String, var spins: Int, var freeSpins: Int) {
        var invitedCode = ""
        var invites = 0
        var prizes = 0
        var doublePrize = false
        /** The rewarded ads the user may still be rewarded for. */
        var admod = 0
    }
    /** A prize of the wheel: what is won, on which chain, and how many are left. */
    class Prize(val id: Int, val name: String, val title: String, val chain: String, var remain: Int, val weight: Int = 1)
    /** A prize a device won: status 0 to claim, 1 sent, 2 claimed (pending), 3 processing. */
    class Win(val id: Int, val device: String, val prize: Prize, val time: Long) {
        var status = 0
        var address = ""
    }
    /** A spin purchase: [spins] (+ [bonus]) for [amount] MCASH, paid by a transfer carrying [memo]. */
    class Purchase(val device: String, val spins: Int, val bonus: Int, val amount: Long, val memo: String, val time: Long) {
        var txHash = ""
    }

    val users = linkedMapOf<String, User>()
    /** The invite code each device entered. */
    val referrals = mutableMapOf<String, String>()
    val prizes = mutableListOf(
        Prize(1, "10 MCASH", "MCASH", "MCASH", 5, 1),
        Prize(2, "1 TRX", "TRX", "TRX", 20, 2))
    /** The weight of a spin that wins nothing, beside the prizes' weights. */
    var missWeight = 1
    /** The draws: a seeded generator, so a run draws the same prizes. */
    var random = Random(24)
    val wins = mutableListOf<Win>()
    val autoClaim = mutableMapOf<String, MutableMap<String, String>>()
    val purchases = mutableListOf<Purchase>()
    /** The turns a new device starts with, its free spins, and what an accepted invite gives both sides. */
    var startSpins = 1
    var startFreeSpins = 1
    var inviteBonus = 1
    /** The rewarded ads a new device may be rewarded for. */
    var startAdmod = 3
    /** Spin price in MCASH and the bonus turns a purchase adds. */
    var price = 10
    var buyBonus = 1
    /** The site key whose reCAPTCHA tokens the server takes. */
    var recaptchaSiteKey = "luckywheel-free-spin"
    /** The server's MCASH wallet that purchases pay, and the node that shows the transfers. */
    var mcash: TronNode? = null
    val wallet: String get() = mcash!!.base58("32" + "1d".repeat(20))

    fun answer(call: Call, body: JsonObject): Answer {
        settlePurchases()
        val device = call.params["device_id"] ?: body.get("device_id")?.asString.orEmpty()
        return when (call.path.removePrefix("/lucky/")) {
            "user/new-device" -> {
                val code = generateSequence(users.size + 1) { it + 1 }.map { "LW%04d".format(it) }.first { c -> users.values.none { it.inviteCode == c } }
                if (device !in users) users[device] = User(users.size + 1, device, code, startSpins, startFreeSpins)
                        .apply { admod = startAdmod; referrals[device]?.let { invitedCode = it; spins += inviteBonus } }
                body.get("invited_code")?.asString?.takeIf { it.isNotEmpty() }?.let { refer(device, it) }
                reply("created")
            }
            "user/get" -> reply(users[device]?.let(::userJson))
            "user/factor" -> reply("factor-" + (call.params["device-uuid"] ?: "").hashCode())
            "prize/v2/list" -> reply(JsonArray().apply { prizes.forEach { add(prizeJson(it)) } })
            "user/add-referral" -> refer(device, body.get("invited_code")?.asString.orEmpty())
            "user/v2/spin" -> spin(users[device])
            "ads/reward" -> adReward(users[call.params["user_id"]], call.params["custom_data"])
            "user/v2/verify" -> {
                val user = users[device]
                val token = body.get("captcha")?.asString.orEmpty()
                when {
                    user == null -> refuse("Unknown device")
                    !token.startsWith("recaptcha:$recaptchaSiteKey:") -> refuse("The captcha was not solved")
                    user.freeSpins <= 0 -> refuse("No free spin left")
                    else -> { user.freeSpins--; user.spins++; reply("A free spin was added") }
                }
            }
            "spin/info" -> reply(JsonObject().apply { addProperty("price", price); addProperty("bonus", buyBonus); addProperty("chain", "MCASH") })
            "spin/buy" -> {
                val spins = body.get("amount")?.asString?.toIntOrNull() ?: 0
                if (users[device] == null || spins <= 0) return refuse("Cannot buy $spins spins")
                val purchase = Purchase(device, spins, buyBonus, spins.toLong() * price, "lucky-spin-${purchases.size + 1}", System.currentTimeMillis() / 1000)
                purchases.add(purchase)
                reply(JsonObject().apply {
                    addProperty("amount", purchase.amount); addProperty("wallet", wallet)
                    addProperty("memo", purchase.memo); addProperty("bonus", purchase.bonus)
                })
            }
            "history/v2/request" -> reply(JsonArray().apply {
                purchases.filter { it.device == device }.sortedByDescending { it.time }.forEach { p ->
                    add(JsonObject().apply {
                        addProperty("txHash", p.txHash); addProperty("amount", p.spins); addProperty("chain", "MCASH")
                        addProperty("price", p.amount); addProperty("status", if (p.txHash.isEmpty()) "pending" else "paid")
                        addProperty("created_at", p.time)
                    })
                }
            })
            "history/v3/list" -> {
                val page = call.params["page"]?.toIntOrNull() ?: 1
                val limit = call.params["limit"]?.toIntOrNull() ?: 20
                reply(JsonArray().apply {
                    wins.filter { it.device == device }.sortedByDescending { it.id }.drop((page - 1) * limit).take(limit).forEach { add(winJson(it)) }
                })
            }
            "user/v2/claim" -> {
                val win = wins.firstOrNull { it.device == device && it.id == body.get("id")?.asInt }
                when {
                    win == null || win.status != 0 -> refuse("This prize cannot be claimed")
                    body.get("address")?.asString.isNullOrEmpty() -> refuse("No address")
                    else -> { win.status = 2; win.address = body.get("address").asString; reply("Your prize will be sent to ${win.address}") }
                }
            }
            "user/v2/claim-by-chain" -> {
                val chain = body.get("chain")?.asString.orEmpty()
                val open = wins.filter { it.device == device && it.status == 0 && it.prize.chain == chain }
                if (open.isEmpty() || body.get("address")?.asString.isNullOrEmpty()) refuse("No $chain prize to claim")
                else { open.forEach { it.status = 2; it.address = body.get("address").asString }; reply("${open.size} prizes will be sent") }
            }
            "user/set-auto-claim" -> {
                val chain = body.get("chain")?.asString.orEmpty()
                if (prizes.none { it.chain == chain }) refuse("No prize is paid on $chain")
                else { autoClaim.getOrPut(device) { mutableMapOf() }[chain] = body.get("address")?.asString.orEmpty(); reply("saved") }
            }
            "user/auto-claim-address" -> reply(JsonObject().apply {
                prizes.map { it.chain }.distinct().forEach { addProperty(it, autoClaim[device]?.get(it).orEmpty()) }
            })
            else -> notFound(call)
        }
    }

    /** A device enters an invite code: once, not its own; a known inviter and the device both get [inviteBonus] turns. */
    private fun refer(device: String, code: String): Answer {
        val user = users[device]
        return when {
            code.isEmpty() -> refuse("Enter an invite code")
            device in referrals -> refuse("An invite code was already entered on this device")
            user?.inviteCode == code -> refuse("This is your own invite code")
            else -> {
                referrals[device] = code
                user?.let { it.invitedCode = code; it.spins += inviteBonus }
                users.values.firstOrNull { it.inviteCode == code }?.let { it.invites++; it.spins += inviteBonus }
                reply("The invite code was accepted")
            }
        }
    }

    /**
     * The ad network's server-side verification of a rewarded ad (its signature is not checked): while the user
     * has ads left, claim slot "0" adds a turn and "1" doubles the next prize.
     */
    private fun adReward(user: User?, slot: String?): Answer {
        if (user == null || user.admod <= 0 || slot !in setOf("0", "1")) return refuse("No reward")
        user.admod--
        if (slot == "0") user.spins++ else user.doublePrize = true
        return reply("rewarded")
    }

    /** One turn: a prize (or nothing) drawn by weight among the prizes left, a won prize kept to claim (twice on a doubled turn). */
    private fun spin(user: User?): Answer {
        if (user == null) return refuse("Unknown device")
        if (user.spins <= 0) return refuse("No spins left")
        val left = prizes.filter { it.remain > 0 }
        if (left.isEmpty()) return reply(JsonObject().apply { addProperty("is_prize", -1); addProperty("description", "All prizes have been given away") })
        user.spins--
        val double = user.doublePrize.also { user.doublePrize = false }
        var pick = random.nextInt(left.sumOf { it.weight } + missWeight)
        val prize = left.firstOrNull { pick -= it.weight; pick < 0 }
            ?: return reply(JsonObject().apply { addProperty("is_prize", 0) })
        prize.remain--
        user.prizes++
        repeat(if (double) 2 else 1) { wins.add(Win(wins.size + 1, user.device, prize, System.currentTimeMillis() / 1000)) }
        return reply(prizeJson(prize).apply { addProperty("is_prize", 1) })
    }

    /** A purchase is paid once the MCASH node shows a transfer of its amount to the wallet with its memo. */
    private fun settlePurchases() {
        val node = mcash ?: return
        purchases.filter { it.txHash.isEmpty() }.forEach { p ->
            val paid = node.transfers.firstOrNull { t ->
                t.token == null && t.memo == p.memo && node.hex(t.to) == node.hex(wallet) && t.amount >= p.amount * 100_000_000L
            } ?: return@forEach
            p.txHash = paid.hash
            users[p.device]?.let { it.spins += p.spins + p.bonus }
        }
    }

    private fun userJson(u: User) = JsonObject().apply {
        addProperty("userId", u.id); addProperty("device_id", u.device); addProperty("invite_code", u.inviteCode)
        addProperty("total_spin", u.spins); addProperty("total_prize", u.prizes); addProperty("total_invite", u.invites)
        addProperty("invited_code", u.invitedCode); addProperty("free_spin", u.freeSpins); addProperty("admod", u.admod)
        addProperty("is_double_prize", if (u.doublePrize) 1 else 0)
    }

    private fun prizeJson(p: Prize) = JsonObject().apply {
        addProperty("id", p.id); addProperty("name", p.name); addProperty("title", p.title); addProperty("remain", p.remain)
        addProperty("description", "${p.name}, paid on ${p.chain}"); addProperty("image_url", "")
    }

    private fun winJson(w: Win) = JsonObject().apply {
        addProperty("id", w.id); addProperty("name", w.prize.name); addProperty("title", w.prize.title); addProperty("status", w.status)
        addProperty("image_url", ""); addProperty("created_at", w.time); addProperty("type", "prize")
        add("hint", JsonObject().apply { addProperty("text", w.prize.chain) })
    }

    /** The lucky server's envelope: {response_code, message, data}; a refusal is still HTTP 200. */
    private fun reply(data: Any?) = json(200, JsonObject().apply {
        addProperty("response_code", 200); addProperty("message", "success")
        when (data) { is JsonElement -> add("data", data); is String -> addProperty("data", data) }
    })

    private fun refuse(message: String) = json(200, JsonObject().apply {
        addProperty("response_code", 400); addProperty("message", "error"); addProperty("data", message)
    })
}
