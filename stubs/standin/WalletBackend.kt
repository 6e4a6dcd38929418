// Stand-in for the app's own backend hosts (api., service., dapps. and id.wallet.example): what the
// app posts is kept as the real server would keep it, and each answer is computed from that state.
// The MCASH address book (mcashbook) keeps the labels of addresses and each wallet's favourites.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import standin.StandInServer.Companion.ok

class WalletBackend : StandInServer.Handler {
    override val hosts = setOf("api.wallet.example", "service.wallet.example", "dapps.wallet.example", "id.wallet.example")

    val fcmTokens = mutableMapOf<String, String>()
    val invites = mutableListOf<JsonObject>()
    val luckyReferrals = mutableMapOf<String, String>()
    val badgeEvents = mutableListOf<JsonObject>()
    /** The wallet addresses each device posted, by chain code. */
    val addresses = mutableMapOf<String, String>()
    /** The transfers the app logged. */
    val transferLogs = mutableListOf<JsonObject>()
    /** Unread notifications by device id. */
    val unreadNotifications = mutableMapOf<String, Int>()
    /** The default token list the server serves (items as the app reads them: code, chainCode, symbol...). */
    val defaultTokens = mutableListOf<JsonObject>()

    /** The MCASH address book: the label each address is known by. */
    val labels = mutableMapOf<String, String>()
    /** The book's contacts each wallet address marked as favourite. */
    val favourites = mutableMapOf<String, MutableSet<String>>()

    /** Whether the display flag the dapps host serves is on (the debug screens of the app). */
    var displayFlag = false

    override fun answer(call: Call): Answer {
        val body = call.json() as? JsonObject ?: JsonObject()
        return when (call.host + call.path) {
            "dapps.wallet.example/api/wallet-display" -> ok(JsonObject().apply { addProperty("display", displayFlag) })
            "service.wallet.example/notification/v1/register" -> {
                val device = body.get("deviceUUID").asString
                fcmTokens[device] = body.get("devicePushToken")?.asString.orEmpty()
                ok(JsonObject().apply { addProperty("deviceUUID", device) })
            }
            "service.wallet.example/notification/v1/count" ->
                json(200, JsonObject().apply { addProperty("data", unreadNotifications[call.params["deviceUUID"]] ?: 0) })
            "api.wallet.example/user/v1/invites" -> {
                invites.add(body)
                ok(JsonObject().apply { addProperty("count", invites.size) })
            }
            "api.wallet.example/badges/v1/add" -> {
                badgeEvents.add(body)
                ok(JsonObject())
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
            // The identity server knows no signed-in user here: the app only asks with a stored token.
            "id.wallet.example" + call.path -> json(401, JsonObject().apply { addProperty("message", "not signed in") })
            else -> notFound(call)
        }
    }
}
