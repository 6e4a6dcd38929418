/*
 * Client for the lucky-wheel backend. Each public method builds a JSON body around the device id,
 * sends it through the ILuckywheel service created from ApiClient, and often unwraps the
 * response's data field. Prize claims first go through getSignature2, which combines a Firebase
 * installation token, a per-device factor from the server and a native secret unmasked by
 * getSecretKey into an HMAC signature that is sent as "sign". The only state shared across calls
 * is the device id and the service instance, and both are fixed when the object initializes.
 */
package com.fenbefen.wallet.service.luckywheel

import android.util.Base64
import app.extensions.getStringOrDefault
import app.extensions.hmacHex
import app.midas.api.subscribeWithResult
import app.api.ApiClient
import app.settings.DeviceInfo
import app.settings.DynamicLinkHelper
import com.google.android.gms.common.annotation.KeepName
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.lucky.LuckyHistory
import com.fenbefen.wallet.model.lucky.LuckyHistoryRequest
import com.fenbefen.wallet.model.lucky.LuckyObjResponse
import com.fenbefen.wallet.model.lucky.LuckyPrize
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import app.api.toRequestBody

@KeepName
object LuckyApi {

  /**
   * Native (JNI) function that returns the masked secret as Base64 text. The library providing it
   * must already be loaded, or the call throws UnsatisfiedLinkError.
   */
  private external fun safetyNetKeyPair(): String

  /**
   * Read once when the object is first used, so every request from this object sends the same id
   * for the life of the process.
   */
  private val deviceId = DeviceInfo.getDeviceId()

  fun getLuckyUser() = service.getLuckyUser(deviceId)

  /**
   * Initialized after deviceId, in declaration order. Methods declared above it, such as
   * getLuckyUser, only touch it when called, and by then it is set.
   */
  val service = ApiClient.ApiClientFactory.create("https://api.wallet.example/")
      .create(ILuckywheel::class.java)

  /**
   * Builds the same body as addInvitedCode but sends it to a different endpoint and returns the
   * typed response wrapper.
   */
  fun postInvitedCode(inviteCode: String): Single<LuckyObjResponse<String>> {
    val json = JsonObject()
    json.addProperty("device_id", deviceId)
    json.addProperty("invited_code", inviteCode)
    val body = json.toString().toRequestBody()
    return service.postLuckyDeviceId(body)
  }

  fun setAutoClaim(chain: String, address: String): Single<JsonObject> {
    val json = JsonObject()
    json.addProperty("device_id", deviceId)
    json.addProperty("chain", chain)
    json.addProperty("address", address)
    val body = json.toString().toRequestBody()
    return service.setAutoClaim(body)
  }

  /**
   * Builds a short dynamic link whose path carries the code as the inviteCode query parameter.
   */
  fun createInviteLink(code: String): Single<String> {
    return DynamicLinkHelper.createShortLinkSingle("/lucky?inviteCode=$code")
        .map { it }
  }

  fun spinLucky(): Single<JsonObject> {
    val json = JsonObject()
    json.addProperty("device_id", deviceId)
    json.addProperty("platform", "android")
    // The version field is a fixed literal sent with every spin.
    json.addProperty("version", "2.0.8.1")
    val body = json.toString().toRequestBody()
    return service.spinLucky(body)
  }

  fun verifyCaptcha(token: String): Single<JsonObject> {
    val json = JsonObject()
    json.addProperty("device_id", deviceId)
    json.addProperty("captcha", token)
    json.addProperty("platform", "android")
    val body = json.toString().toRequestBody()
    return service.spinVerifyCaptcha(body)
  }

  fun addInvitedCode(inviteCode: String): Single<JsonObject> {
    val json = JsonObject()
    json.addProperty("device_id", deviceId)
    json.addProperty("invited_code", inviteCode)
    val body = json.toString().toRequestBody()
    return service.addInvitedCodeLucky(body)
  }

  /**
   * The amount travels as a string and the chain is always MCASH. Only the response's data object
   * is returned.
   */
  fun buySpin(number: String): Single<JsonObject> {
    val json = JsonObject()
    json.addProperty("device_id", deviceId)
    json.addProperty("chain", "MCASH")
    json.addProperty("amount", number)
    val body = json.toString().toRequestBody()
    return service.buySpinLucky(body)
        .map { it.data }
  }

  fun getPrizes(): Single<List<LuckyPrize>> {
    return service.getLuckyPrize()
        .map { it.data }
  }

  fun getDeviceId() = deviceId

  fun claimPrize(id: Int, address: String): Single<JsonObject> {
    // The body is built only after the signature resolves. If the signature fails, the whole
    // Single fails before any claim request is sent.
    return getSignature2().flatMap {
      val json = JsonObject()
      json.addProperty("device_id", deviceId)
      json.addProperty("sign", it)
      json.addProperty("id", id)
      json.addProperty("address", address)
      return@flatMap service.claimPrizeSpinLucky(json.toString().toRequestBody())
    }
  }

  fun claimPrizeByChain(chain: String, address: String): Single<JsonObject> {
    return getSignature2().flatMap {
      val json = JsonObject()
      json.addProperty("device_id", deviceId)
      json.addProperty("sign", it)
      json.addProperty("chain", chain)
      json.addProperty("address", address)
      return@flatMap service.claimPrizeSpinLuckyByChain(json.toString().toRequestBody())
    }
  }

  fun getAutoClaimAddresses(): Single<List<Pair<String, String>>> {
    return service.getAutoClaimAddress(deviceId)
        .map {
          return@map mutableListOf<Pair<String, String>>().apply {
            it.data?.keySet()?.forEach { key ->
              add(Pair(key, it.data.getStringOrDefault(key)))
            }
          }
        }
  }

  /** The site key of the lucky wheel's reCAPTCHA (the free spin's check). */
  fun getRecaptchaSiteKey() = "luckywheel-free-spin"

  /**
   * Requests the spin cost for the MCASH chain and returns the raw response wrapper without
   * unwrapping data.
   */
  fun getCostTurnSpin(): Single<LuckyObjResponse<JsonObject>> {
    return LuckyApi.service.getCostTurnSpin("MCASH")
  }

  // Signs "<installation token>_<secret key>" with the factor returned by the server
  private fun getSignature2(): Single<String> {
    // Nothing runs until subscription, and each subscriber triggers a fresh token lookup, factor
    // request and signature.
    return Single.create { emitter ->
      FirebaseInstallations.getInstance().getToken(false)
          .addOnSuccessListener { tokenResult ->
            val fcm = tokenResult.token
            // The factor response's data field is the HMAC key. The message is the installation
            // token and the unmasked secret joined by an underscore, so token abc and secret xyz
            // give "abc_xyz".
            service
                .factorLuckyWheel(deviceId)
                .map {
                  (fcm + "_" + getSecretKey()).hmacHex(secretKey = it.getStringOrDefault("data"))
                }
                .subscribeOn(Schedulers.io())
                .subscribeWithResult { result ->
                  if (emitter.isDisposed) return@subscribeWithResult
                  // Results are dropped once the outer emitter is disposed, so no event reaches a
                  // subscriber that has already left.
                  result.onSuccess { signature -> emitter.onSuccess(signature) }
                      .onFailure { error -> emitter.onError(error) }
                }
          }
          .addOnFailureListener { error ->
            if (!emitter.isDisposed) emitter.onError(error)
          }
    }
  }

  /**
   * Base64-decodes the receiver, XORs each decoded byte with the key byte at the same index, and
   * reads the result as UTF-8. For example, a byte 0x0F against a key byte 0x05 gives 0x0A. The
   * key bytes come from toByteArray, which encodes as UTF-8.
   */
  private fun String.xor(keyBytes: String): String {
    val payloadData = Base64.decode(this, Base64.NO_PADDING or Base64.NO_WRAP)
    val keyData = keyBytes.toByteArray()
    val endProduct = ByteArray(payloadData.size)
    // Calculate the data product
    (0..payloadData.size - 1).forEach {
      endProduct[it] = (payloadData[it].toInt() xor keyData[it].toInt()).toByte()
    }
    return endProduct.toString(Charsets.UTF_8)
  }

  // Decodes the native key by XOR-ing it with a fixed mask
  fun getSecretKey(): String {
    // The native value is unmasked through xor with a fixed key, and the result is the plain
    // secret used in getSignature2's message.
    val secretKey = safetyNetKeyPair()
    val bytes = secretKey.xor("j4vokeFtoNhj3EByRdoxdnJpPqikqiaPbrlDRIyV")
    return bytes
  }

  /**
   * page and limit are passed through unchecked, and only the response's data list is returned.
   */
  fun getHistory(page: Int, limit: Int): Single<List<LuckyHistory>> {
    return service.getLuckyHistory(deviceId, page, limit)
        .map { it.data }
  }

  fun getHistoryRequests(): Single<List<LuckyHistoryRequest>> {
    return service.getLuckyHistoryRequest(deviceId)
        .map { it.data }
  }
}
