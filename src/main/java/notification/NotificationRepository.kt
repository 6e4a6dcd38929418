/*
 * Wraps the notification endpoints for the current device, and every request carries the
 * identifier from DeviceInfo. Most methods wrap an API call in Single.create and pass its result
 * or error on through the emitter. The config, enable and disable methods return the API Single
 * directly, subscribed on the io scheduler. Token registration waits for the Firebase token and a
 * device security check before it posts anything.
 */
package notification

import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.fenbefen.wallet.service.midas.notification.INotification
import app.config.DeviceSecurity
import app.api.toRequestBody
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.api.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithCallback
import app.settings.DeviceInfo
import app.settings.Logger

object NotificationRepository {


    /**
     * Built on first access, so the client and service interface are created only when a method
     * here first needs them.
     */
    private val api: INotification by lazy {
        ApiClient.create("https://service.wallet.example/").create(INotification::class.java)
    }

    /**
     * Device details are gathered inside the token success listener, so nothing is sent until
     * Firebase supplies a token. Only the data member of the response is emitted, not the whole
     * body.
     */
    fun registerFcmToken(): Single<JsonObject> {
        return Single.create { emitter ->
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                val json = JSONObject()
                Logger.logInfo("deviceUUID ${DeviceInfo.getDeviceId()}")
                json.putOpt("devicePushToken", token)
                json.putOpt("deviceUUID", DeviceInfo.getDeviceId())
                json.putOpt("deviceName", Build.MODEL)
                json.putOpt("version", "2.0.8.1")
                json.putOpt("osVersion", Build.VERSION.RELEASE)
                json.putOpt("platform", "android")

                // The check runs after the JSON is built but before any network call, so a flagged
                // device gets an error without the server being contacted.
                if (DeviceSecurity.isDeviceCompromised()) {
                    emitter.onError(Exception("Un supported"))
                } else {
                    val requestBody = json.toString().toRequestBody()
                    api.postFcmToken(requestBody).subscribeIoMainResult {
                        it.exceptionOrNull()?.let { emitter.onError(it) }
                        if (it.isSuccess) {
                            emitter.onSuccess(it.getOrThrow().getAsJsonObject("data"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Both arguments are passed through unchanged, with a fixed page size of 20.
     */
    fun getNotificationList(
        next: String,
        type: String
    ): Single<JsonObject> {
        return Single.create { emitter ->

            api.getNotificationList(DeviceInfo.getDeviceId(), next, type, 20)
                .subscribeIoMain()
                .subscribeWithCallback { result: JsonObject?, error: Throwable? ->
                    result?.let {
                        Logger.logInfo(it.toString())
                        emitter.onSuccess(it)
                    }
                    error?.let {
                        emitter.onError(it)
                    }
                }

        }
    }


    /**
     * Only the subscribe scheduler is set here, so callers choose where results are observed.
     */
    fun getNotificationConfig(): Single<JsonObject> =
        api.getNotificationConfig(DeviceInfo.getDeviceId()).subscribeOn(Schedulers.io())

    fun getUnreadNotificationCount(): Single<Int> {
        return Single.create { emitter ->
            api
                .getUnreadNotificationCount(DeviceInfo.getDeviceId())
                .subscribeIoMain()
                .subscribeWithCallback { result: JsonObject?, error: Throwable? ->
                    result?.let {

                        // The Gson object is reparsed with org.json so that optInt can supply a
                        // default. A response of {"data":3} emits 3, while one without data, or
                        // whose data cannot be read as an int, emits 0.
                        if (it.has("data")) {
                            val json = JSONObject(it.toString())
                            val count = json.optInt("data", 0)
                            emitter.onSuccess(count)
                        } else {
                            emitter.onSuccess(0)
                        }

                    }
                    error?.let {
                        emitter.onError(it)
                    }
                }

        }
    }

    /**
     * Sends an empty JSON object as the body. The response is only printed, and the error argument
     * is ignored.
     */
    fun markAllNotificationsRead() {
        api.markAllNotificationsRead(DeviceInfo.getDeviceId(), JSONObject().toString().toRequestBody())
            .subscribeIoMain()
            .subscribeWithCallback { result, _ ->
                println(result)
            }
    }

    fun enableNotification(groupType: String) =
        api.enableNotification(DeviceInfo.getDeviceId(), groupType).subscribeOn(Schedulers.io())

    fun disableNotification(groupType: String): Single<JsonObject> =
        api.disableNotification(DeviceInfo.getDeviceId(), groupType).subscribeOn(Schedulers.io())

    /**
     * Any non-null result maps to true, and the response content is not inspected.
     */
    fun deleteNotification(id: Int): Single<Boolean> {
        return Single.create { emitter ->
            api
                .deleteNotification(DeviceInfo.getDeviceId(), id.toString())
                .subscribeIoMain()
                .subscribeWithCallback { result, error ->
                    result?.let {
                        emitter.onSuccess(true)
                    }
                    error?.let {
                        emitter.onError(it)
                    }
                }
        }
    }


    /**
     * The request body is built eagerly when this method is called, not on subscription. For ids
     * [4, 7] it holds deviceUUID plus notificationIds [4, 7], kept in list order with duplicates
     * retained.
     */
    fun deleteNotifications(notifyIds: List<Int>): Single<Boolean> {
        val json = JSONObject()
        json.putOpt("deviceUUID", DeviceInfo.getDeviceId())

        val jsonArray = JSONArray()
        notifyIds.forEach { jsonArray.put(it) }

        json.putOpt("notificationIds", jsonArray)

        val requestBody = json.toString().toRequestBody()

        return Single.create { emitter ->
            api
                .deleteNotifications(requestBody)
                .subscribeIoMain()
                .subscribeWithCallback { result, error ->
                    result?.let {
                        emitter.onSuccess(true)
                    }
                    error?.let {
                        emitter.onError(it)
                    }
                }
        }
    }
}
