// Stand-in for the app's own backend hosts (api., service. and dapps.wallet.example): what the
// app posts is kept as the real server would keep it, and each answer is computed from that state.
// The MCASH address book (mcashbook) keeps the labels of addresses and each wallet's favourites.
// The display flag's answer carries the remote config: the UTXO chains' nodes and the Divi explorer.
// The Pro server (api.wallet.example/midas-pro) answers unpaid: it grants no trial, a purchase
// request stays an unpaid order, and only a test's own call (proEmails) makes an account Pro.
// The token price service (api.wallet-backend.example/token/v1/prices) prices the asked codes a
// test set in tokenPrices, in USD with the 24 h change, and leaves the others out (404 when it
// knows none of them).
// The badges (badges/v1/getall) are the badges the server awards, each counting the badge events
// of its type the user posted (badges/v1/add), achieved once the count reaches what it requires.
// The notification server (service.wallet.example/notification) keeps each device's inbox, paged
// newest first, its read marks and the group types the device turned off (which get no notices).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import standin.StandInServer.Companion.ok

class WalletBackend : StandInServer.Handler {
    override val hosts = setOf("api.wallet.example", "service.wallet.example", "dapps.wallet.example", "api.wallet-backend.example")

    val fcmTokens = mutableMapOf<String, String>()
    val invites = mutableListOf<JsonObject>()
    val luckyReferrals = mutableMapOf<String, String>()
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

    override fun answer(call: Call): Answer {
        val body = runCatching { call.json() as? JsonObject }.getOrNull() ?: JsonObject()
        return when (call.host + call.path) {
            "dapps.wallet.example/api/wallet-display" -> ok(JsonObject().apply {
                addProperty("display", displayFlag)
                add("trezor_blockbook", JsonObject().apply { blockbookNodes.forEach { (chain, urls) -> add(chain, array(urls)) } })
                add("infura_api", array(infuraKeys))
                add("chainz_api", array(chainzNodes))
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
            "api.wallet.example/lucky/user/add-referral" -> {
                val device = body.get("device_id").asString
                // A device takes one referral: a second code is refused, as the app expects.
                if (luckyReferrals.containsKey(device)) json(400, JsonObject().apply { addProperty("message", "already invited") })
                else {
                    luckyReferrals[device] = body.get("invited_code").asString
                    ok(JsonObject().apply { addProperty("invited_code", luckyReferrals[device]) })
                }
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
