/*
 * Badge tracking events, each with a type string. sendEvent posts an event to the badges API with
 * the current user's id attached and only logs the reply.
 */
package badges

import app.midas.api.MidasApi
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeWithCallback
import app.settings.Logger
import org.json.JSONObject
import wallet.model.UserInfo

enum class TrackingEvent(private val type: String) {

    LOGIN("login"),
    REFER("refer"),
    POSITIVE("positive"),
    STORE("store"),
    ADD_WALLET("addwallet"),
    PIONEER("maspioneer"),
    FACEBOOK("facebook");


    fun sendEvent(data: JSONObject) {
        // Without a current user, only REFER is still sent and all other events return early.
        if (UserInfo.loadCurrent() == null) {
            if (this != REFER) {
                return
            }
        }
        val postData = JSONObject()
        postData.put("type", type)
        val userId = UserInfo.loadCurrent()
        // This changes the caller's JSONObject, and with no user the template stores the string
        // "null".
        data.put("userId", "${userId?.userId}")
        postData.put("data", data)

        // The result and any error are only logged, so the caller gets no outcome back.
        MidasApi.postBadges(postData).subscribeIoMain()
                .subscribeWithCallback { jsonObject, throwable ->
                    jsonObject?.let {
                        Logger.logDebug(it.toString())
                    }
                    throwable?.let {
                        Logger.logDebug(it.message.orEmpty())
                    }
                }
    }
}
