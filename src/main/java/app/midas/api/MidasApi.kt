/*
 * Sends wallet addresses, transfers, exchange logs and invite data to a remote HTTP service, and
 * fetches default tokens, badges, burn status, token prices and a fear/greed index. Most requests
 * go through a lazily built IMidas client, but the index is read over a plain URL connection and
 * prices come from a chain channel. Default tokens are written to Realm. The sync hash and the
 * inviter and referral values are kept in AppPreferences. Every token fetch ends with a
 * NetworkChangedEvent on the EventBus, even when it fails.
 */
package app.midas.api

import app.api.ApiClient
import badges.BadgesResponse
import badges.TrackingEvent
import app.extensions.getIntOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.extensions.rxSingle
import app.extensions.toMidasToken
import app.extensions.toWalletToken
import wallet.model.ClassifiedRange
import wallet.model.UserInfo
import app.api.toRequestBody
import app.settings.AppPreferences
import app.settings.DeviceInfo
import app.settings.Logger
import app.wallet.EthWallet
import app.wallet.NetworkWallet
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.ChainInfo
import app.wallet.tokens.NetworkChangedEvent
import app.config.CoinType
import app.config.DeviceSecurity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.service.midas.IMidas
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.Disposable
import io.realm.Realm
import kotlinx.coroutines.MainScope
import midas.chain.eth.BaseEthChannel
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.URL
import java.util.HashMap
import java.util.Locale

object MidasApi {

    /**
     * Holds the subscription of the latest postWallets request. It is disposed before a new
     * request starts, so only the newest response can fire the tracking event.
     */
    private var pendingWalletsRequest: Disposable? = null

    /**
     * Built on first access, so the client is only created once some call needs it.
     */
    private val api: IMidas by lazy {
        ApiClient.ApiClientFactory.create("https://api.wallet.example/")
            .create(IMidas::class.java)
    }

    // Channel used only to look up token prices
    private val channel = object : BaseChannel(object : ChainInfo() {}) {
        override suspend fun getAllTransaction(
            address: String,
            token: midas.base.model.Token,
            page: Int,
            limit: Int
        ): List<midas.base.model.Transaction> {
            TODO("Not yet implemented")
        }

        override suspend fun estimateGas(params: HashMap<String, Any>): BigInteger {
            TODO("Not yet implemented")
        }
    }

    /**
     * Sends one entry for each network with a non-empty address, holding the address and the
     * network itself as "code". Networks without an address are left out.
     */
    fun postWallets() {
        Logger.logInfo("postWallets")

        val jsonObj = JSONObject()
        val addressesJsonArr = JSONArray()
        NetworkWallet.getAllNetworks().forEach {
            val wallet = it.networkParams
            if (wallet.address.isNotEmpty()) {
                val obj = JSONObject()
                obj.put("address", wallet.address)
                obj.put("code", it)
                addressesJsonArr.put(obj)
            }
        }
        jsonObj.put("addresses", addressesJsonArr)

        val body = jsonObj.toString().toRequestBody()
        // Cancels an in-flight earlier post, so an older response cannot send a second tracking
        // event.
        pendingWalletsRequest?.dispose()
        pendingWalletsRequest = api.postWallets(body).subscribeIoMain().subscribe { status, t ->
            t?.printStackTrace()
            // status is null when the request failed, and then no tracking event is sent. The
            // error is only printed.
            status?.apply {
                val trackingAddresses =
                    (0 until addressesJsonArr.length()).map { addressesJsonArr.getJSONObject(it) }
                        .map {
                            // Drops the first and last characters of each object's JSON text,
                            // which removes its braces. The entries can then be joined with commas
                            // into one flat string of key/value pairs.
                            it.toString().drop(1).dropLast(1)
                        }.joinToString(",")
                TrackingEvent.ADD_WALLET.sendEvent(JSONObject().put("addresses", trackingAddresses))
            }
        }
    }

    fun logTransfer(tx: Transaction) {
        val jsonObj = JSONObject()
        val itemJsonObj = JSONObject()

        itemJsonObj.put("deviceUUID", DeviceInfo.getDeviceId())
        // The amount is sent as a Double, not in its original numeric type.
        itemJsonObj.put("amount", tx.amount.toDouble())
        itemJsonObj.put("date", tx.time)
        itemJsonObj.put("fromAddress", tx.from)
        itemJsonObj.put("toAddress", tx.to)
        itemJsonObj.put("tokenCode", tx.token.code)
        itemJsonObj.put("txHash", tx.txHash)

        val itemsJsonArr = JSONArray(listOf(itemJsonObj))
        jsonObj.put("items", itemsJsonArr)
        val body = jsonObj.toString().toRequestBody()
        // TransferLogCallback only prints the outcome, so a failed log is not retried.
        api.logTransfer(body)
            .subscribeIoMainResult(TransferLogCallback)
    }

    /**
     * The given log objects are sent unchanged under "logs".
     */
    fun logExchange(logs: List<JSONObject>) {
        val jsonObj = JSONObject()
        jsonObj.put("logs", JSONArray(logs))
        val body = jsonObj.toString().toRequestBody()
        api.logExchange(body)
            .subscribeIoMainResult(ExchangeLogCallback)
    }

    fun fetchDefaultTokens() {
        // Seed the chains' native tokens when they are missing locally
        if (Token.findByCode("KCS") == null) {
            // The presence of a token with code KCS is the marker for seeding. If it is missing,
            // every CoinType's native token is added, with priority set to its enum position plus
            // one, so the first CoinType gets 1.
            CoinType.values().toList().mapIndexed { index, coinType ->
                val networkParams = coinType.networkParams
                val wtoken = networkParams.channel.chainInfo.nativeToken.toWalletToken()
                wtoken.priority = index + 1
                wtoken
            }.run {
                // use closes the Realm instance after the transaction, even if the insert throws.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        it.insertOrUpdate(this)
                    }
                }
            }
        }

        Logger.logInfo("fetchDefaultTokens")
        // The hash saved by FetchDefaultTokensCallback after the last successful fetch is sent
        // with a comma-joined list of all networks.
        val hashPosition = AppPreferences.getLong("last_fetch_token")
        val networks = NetworkWallet.getAllNetworks().joinToString(",")
        api.getDefaultTokens(hashPosition, networks)
            .subscribeIoMain()
            .subscribeWithResult(FetchDefaultTokensCallback)
    }

    /**
     * Turns the response items into Tokens, resolves their descriptions and logos, gives them
     * descending priorities and stores them in one Realm transaction.
     */
    private object FetchDefaultTokensCallback : (Result<JsonObject?>) -> Unit {

        override fun invoke(result: Result<JsonObject?>) {
            val tempTokenList = arrayListOf<Token>()
            if (result.isSuccess) {
                val json = result.getOrNull()
                json?.getJsonObjectOrNull("data")?.apply {
                    // The new hash is saved before the items are processed, even when "items" is
                    // missing.
                    val newHash = getLongOrDefault("hash")
                    AppPreferences.putLong("last_fetch_token", newHash)
                    // Priorities count down from the item count. With 3 items, indices 0, 1 and 2
                    // get 3, 2 and 1, so earlier items rank higher. Skipped items still use up an
                    // index, so gaps can appear.
                    val itemCount = getJsonArrayOrNull("items")?.size() ?: 0
                    getJsonArrayOrNull("items")?.map {
                        JSONObject(it.toString())
                    }?.forEachIndexed { index, itemJsonObj ->
                        val wtoken = Token(itemJsonObj)
                        // Items whose wtoken.chain matches no CoinType name are skipped. This line
                        // sits outside the logo try block.
                        val channel = runCatching { CoinType.valueOf(wtoken.chain) }.getOrNull()
                            ?.networkParams?.channel ?: return@forEachIndexed
                        // An empty description falls back to the description of the chain's native
                        // token.
                        if (wtoken.description.isEmpty()) {
                            wtoken.description = channel.chainInfo.nativeToken.description
                        }
                        // The path segment is the local chain token's name, lowercased with spaces
                        // removed. Chain tokens use the native logo. Eth-based channels use the
                        // checksummed contract address, and other channels use the raw address. If
                        // the chain token is missing or anything throws, logo is null.
                        val logo = try {
                            Token.findByCode(wtoken.chain)?.let {
                                val name = it.name.lowercase(Locale.getDefault()).replace(" ", "")
                                when {
                                    wtoken.isChain -> {
                                        channel.chainInfo.nativeToken.logo
                                    }
                                    channel is BaseEthChannel -> {
                                        "https://raw.githubusercontent.com/example-user/assets/master/blockchains/${name}/assets/${channel.toChecksumAddress(
                                            wtoken.contractAddress
                                        )}/logo.png"
                                    }
                                    else -> {
                                        "https://raw.githubusercontent.com/example-user/assets/master/blockchains/${name}/assets/${wtoken.contractAddress}/logo.png"
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            null
                        }
                        // A null logo keeps whatever logo came with the item.
                        wtoken.logo = logo ?: wtoken.logo

                        wtoken.priority = itemCount - index
                        tempTokenList.add(wtoken)
                    }
                    // All parsed tokens are written in a single transaction.
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction {
                            insertDefaultTokens(tempTokenList, it)
                        }
                    }
                }
            }
            // Posted on success and on failure alike, so listeners always get a refresh signal.
            EventBus.getDefault().post(NetworkChangedEvent(true))
        }

        /**
         * Resets to 0 every token with a positive priority other than PRIORITY_CUSTOM, then
         * upserts the new list. Default tokens missing from the new response therefore fall to
         * priority 0, while custom ones keep their value.
         */
        private fun insertDefaultTokens(tokens: ArrayList<Token>, realm: Realm) {
            realm.where(Token::class.java)
                .greaterThan("priority", 0)
                .notEqualTo("priority", Token.PRIORITY_CUSTOM)
                .findAll().forEach {
                    it.apply {
                        priority = 0
                    }
                }
            realm.insertOrUpdate(tokens)
        }

    }

    /**
     * Yields true only when data.status is 1. A missing "data" object or any other status gives
     * false.
     */
    fun isBurnable(address: String, tokenId: String): Single<Boolean> {
        return api.isBurnable(address, tokenId)
            .map {
                var status = false
                it.has("data")
                it.getJsonObjectOrNull("data")?.apply {
                    status = getLongOrDefault("status") == 1L
                }
                status
            }
    }

    /**
     * With no current user or no user id, it returns an error Single with a plain Exception and
     * sends no request.
     */
    fun getBadges(): Single<BadgesResponse> {
        return UserInfo.current?.userId?.let {
            api.getBadgesAll(it.toString())
        } ?: Single.error(java.lang.Exception())
    }

    fun postBadges(json: JSONObject): Single<JsonObject> {
        return api.postBadges(json.toString().toRequestBody())
    }

    /**
     * Fetched with UrlGetSingle, outside the IMidas client, then reduced to the first entry of
     * "data".
     */
    fun getFearGreedIndex(): Single<ClassifiedRange?> {
        return Single.create(UrlGetSingle("https://api.alternative.me/fng/"))
            .map {
                parseFngIndex(it)
            }
    }

    /**
     * Uses the first element of "data". value defaults to 50 when absent, and the other fields use
     * the extensions' defaults.
     */
    private fun parseFngIndex(it: JsonObject): ClassifiedRange? =
        it.getJsonArrayOrNull("data")
            ?.get(0)?.asJsonObject
            ?.run {
                ClassifiedRange(
                    this.asJsonObject.getIntOrDefault("value", 50),
                    this.asJsonObject.getStringOrDefault("value_classification"),
                    this.asJsonObject.getLongOrDefault("timestamp"),
                    this.asJsonObject.getLongOrDefault("time_until_update")
                )
            }

    /**
     * Reads the whole response body and parses it as a JSON object on the subscribing thread. No
     * scheduler is applied here, so the caller must pick one.
     */
    private class UrlGetSingle(val url: String) : SingleOnSubscribe<JsonObject> {

        override fun subscribe(emitter: SingleEmitter<JsonObject>) {
            // ApiClient.overrideUrl is applied first, so the request may go to a replaced address.
            // A read failure and a parse failure both become the same single failure.
            val json = kotlin.runCatching {
                URL(ApiClient.overrideUrl(url)).readText()
            }.map {
                Gson().fromJson(it, JsonObject::class.java)
            }
            json.onFailure {
                // Emits only while the subscriber is still attached, so a disposed Single receives
                // nothing.
                if (!emitter.isDisposed) {
                    emitter.onError(it)
                }
            }
            json.onSuccess {
                if (!emitter.isDisposed) {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    /**
     * Updates the given Token objects in place, matching fetched entries by displayCode against
     * code, ignoring case. Tokens with no match keep their old price. A new MainScope is created
     * on each call.
     */
    fun getPrices(tokens: List<Token>): Single<Boolean> {
        return MainScope().rxSingle {
            channel.fetchPrices(tokens.map { it.toMidasToken() })
        }.doOnSuccess { newTokens ->
            tokens.forEach { token ->
                newTokens.find { it.displayCode.equals(token.code, ignoreCase = true) }?.run {
                    token.priceUSD = price.toString()
                    token.dailyChange = dailyChange
                }
            }
        }.map { true }
    }

    /**
     * Converts the callback into a Single: any non-null return code means success, and otherwise a
     * non-null error is emitted.
     */
    fun postInvites(inviteId: String, referralLink: String): Single<Boolean> {
        Logger.logInfo("postInvites")
        return Single.create { e ->
            val obj = JSONObject()
            obj.put("deviceId", DeviceInfo.getDeviceId())
            obj.put("inviteId", inviteId)
            obj.put("referralLink", referralLink)
            val body = obj.toString().toRequestBody()
            api.postInvites(body).subscribeIoMain().subscribeWithCallback { returnCode, t ->
                returnCode?.apply {
                    Logger.logInfo(this.toString())
                    e.onSuccess(true)
                } ?: t?.apply {
                    e.onError(this)
                }
            }
        }
    }

    fun postInviteFriends(
        inviterId: String? = null,
        referralLink: String? = null,
        ethAddress: String? = null,
        masUserId: String? = null
    ) {
        // Does nothing on a compromised device, and in that case nothing is stored either.
        if (DeviceSecurity.isDeviceCompromised()) return

        inviterId?.apply {
            AppPreferences.putString("inviter_id", this)
        }

        val query = inviterId ?: AppPreferences.getString("inviter_id")

        val finalInviterId: Int = query.toIntOrNull() ?: return
        // An explicit link is used first, then the stored one. An empty result ends the call, and
        // only a usable link is saved back.
        val finalReferralLink: String = (referralLink
            ?: AppPreferences.getString("referral_link")).takeIf {
            it.isNotEmpty()
        } ?: return

        AppPreferences.putString("referral_link", finalReferralLink)

        val obj = JSONObject()

        val context = MidasApplication.instance.applicationContext
        // Converts milliseconds to whole seconds, for example 12_345_678 becomes 12_345.
        val installTimeSeconds =
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime / 1000

        obj.put("deviceId", DeviceInfo.getDeviceId())
        obj.put("installedTime", installTimeSeconds)
        obj.put("inviterId", finalInviterId)
        obj.put("referralLink", finalReferralLink)

        // An explicit ethAddress wins. Otherwise the wallet's address is sent only if it is
        // non-empty.
        ethAddress?.apply {
            obj.put("ethAddress", this)
        } ?: run {
            val ethAddress = EthWallet.address
            if (ethAddress.isNotEmpty()) {
                obj.put("ethAddress", ethAddress)
            }
        }

        // An explicit masUserId wins. Otherwise the current user's id is used, and the field is
        // left out when there is no user.
        masUserId?.apply {
            obj.put("masUserId", this)
        } ?: run {

            UserInfo.current?.apply {
                obj.put("masUserId", this.userId)
            }
        }

        val body = obj.toString().toRequestBody()
        api.postInvitesFriends(body).subscribeIoMain().subscribeWithCallback(InviteFriendsCallback)
    }

    /**
     * Prints the response text, or the error message when there is no response, and then the stack
     * trace if there was an error.
     */
    private object InviteFriendsCallback : (Any?, Throwable?) -> Unit {

        override fun invoke(it: Any?, t: Throwable?) {
            (it?.toString() ?: t?.localizedMessage)?.apply {
                println(this)
            }
            t?.printStackTrace()
        }
    }

    /**
     * On success it assumes the value is a JsonElement and prints it. On failure it prints the
     * stack trace.
     */
    private object ExchangeLogCallback : (Result<*>) -> Unit {

        override fun invoke(result: Result<*>) {
            if (result.isFailure) {
                result.exceptionOrNull()?.printStackTrace()
            }
            if (result.isSuccess) {
                val resultJson = result.getOrNull() as JsonElement
                print(resultJson.toString())
            }
        }
    }

    /**
     * Same handling as ExchangeLogCallback, used for transfer logs.
     */
    private object TransferLogCallback : (Result<*>) -> Unit {

        override fun invoke(result: Result<*>) {
            if (result.isFailure) {
                result.exceptionOrNull()?.printStackTrace()
            }
            if (result.isSuccess) {
                val resultJson = result.getOrNull() as JsonElement
                print(resultJson.toString())
            }
        }
    }
}
