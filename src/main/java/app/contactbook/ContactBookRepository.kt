/*
 * Fetches and updates a wallet's contact book and avatar through a remote service. For a fetch,
 * the device id, wallet address and label are sent, and the returned JSON "data" array is turned
 * into WalletContact objects. Favourite changes and avatar uploads are sent as JSON request
 * bodies. Avatar uploads carry the current wallet address and a signature, and their result is
 * ignored.
 */
package app.contactbook

import app.api.ApiClient
import app.extensions.getIntOrDefault
import app.extensions.getJsonElementOrNull
import app.extensions.getStringOrDefault
import app.midas.api.subscribeIoMainResult
import app.api.toRequestBody as toJsonBody
import app.settings.DeviceInfo
import app.wallet.McashWallet
import app.wallet.signMessage
import com.google.gson.JsonObject
import com.fenbefen.wallet.service.midas.mcashbook.IMcashbook
import io.reactivex.Observable
import org.json.JSONObject
import wallet.model.UserInfo
import wallet.model.WalletContact

object ContactBookRepository {

    /**
     * The client is built on first use, so loading the object does not create it.
     */
    private val api: IMcashbook by lazy {
        ApiClient.getClient("https://api.wallet.example/").create(IMcashbook::class.java)
    }

    /**
     * Read once when the object is initialised, then sent with both fetch and favourite requests.
     */
    private val deviceId = DeviceInfo.getDeviceId()

    private fun parseContactBook(json: JsonObject): List<WalletContact> {
        val users = mutableListOf<WalletContact>()
        // A response with no "data" key, or a null one, gives an empty list; each array element
        // must be a JSON object or asJsonObject throws.
        if (!json.has("data")) {
            return users
        }
        json.getJsonElementOrNull("data")?.forEach { jsonElement ->
            val contact = WalletContact(
                label = jsonElement.asJsonObject.getStringOrDefault("label"),
                address = jsonElement.asJsonObject.getStringOrDefault("address"),
                isFriend = jsonElement.asJsonObject.getIntOrDefault("isFriend") == 1,
                avatar = jsonElement.asJsonObject.getStringOrDefault("avatar"),
                isReliable = jsonElement.asJsonObject.getIntOrDefault("isReliable") == 1
            )
            users.add(contact)
        }
        return users
    }

    fun fetchContactBook(address: String, label: String): Observable<List<WalletContact>> {
        val response = api.getContactBook(deviceId, address, label)
        // Each response is parsed into contacts and returned to callers as an Observable.
        return response.map { result ->
            this.parseContactBook(result)
        }.toObservable()
    }

    fun favoriteContact(
        walletAddress: String, contractAddress: String, isFavourite: Boolean
    ): Observable<JsonObject> {
        val body = JSONObject().apply {
            put("from", walletAddress)
            put("to", contractAddress)
            // Favourites are sent as level 0 and everything else as level 1.
            put("level", if (isFavourite) 0 else 1)
            put("device_id", deviceId)
        }
        return api.favoriteContactBook(body.toString().toJsonBody()).toObservable()
    }

    private fun uploadAvatar(avatar: String?) {
        // Nothing is sent when the wallet has no address or only a blank one.
        val address = McashWallet.address ?: return
        if (address.isBlank()) {
            return
        }
        // Exceptions thrown while building the body or signing are caught and printed, so callers
        // never see them.
        try {
            val body = JSONObject().apply {
                put("address", address)
                put("avatar", avatar)
                put("sign", McashWallet.signMessage("mcashbook"))
            }
            api.setAvatar(body.toString().toJsonBody()).subscribeIoMainResult { }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun syncAvatar() {
        val user = UserInfo.current ?: return
        uploadAvatar(user.avatar)
    }

    fun clearAvatar() {
        // Clearing sends an empty string as the avatar rather than null.
        uploadAvatar("")
    }
}
