/*
 * Hashes the bytes under data with the algorithm that method names and returns the digest as
 * prefixed hex.
 */
package midas.channel

import android.util.Base64
import hex.encodePrefixed
import kotlinx.serialization.json.JsonObject
import midas.base.http.getBytes
import wallet.core.jni.Hash

object HashCall : ChannelCall {
  override fun call(method: String, data: JsonObject): String {
    val byteArray = data.getBytes("data")
    val result = when (method) {
      "sha256" -> Hash.sha256(byteArray)
      "keccak256" -> Hash.keccak256(byteArray)
      "base64_sha256" -> Hash.sha256(Base64.decode(byteArray, Base64.DEFAULT))
      else -> throw Exception("Un implement $method")
    }
    return result.encodePrefixed()
  }
}
