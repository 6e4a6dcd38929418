/*
 * Turns JSON requests into Ethereum ABI work through the wallet.core ABI classes, with call
 * choosing among encoding call data, decoding call inputs and decoding call outputs. Requests
 * carry a function name and a parameters array of type and value objects, plus hex data when
 * decoding. Encoding and output decoding both fill an EthereumAbiFunction through addParam; output
 * decoding then reads the values back by position with getParam. Input decoding and array outputs
 * skip that path and split the hex into 32-byte words themselves. Every result is returned as a
 * string.
 */
package midas.channel

import util.data.slice
import hex.decodeHex
import hex.encodeHex
import hex.encodePrefixed
import hex.toByteArray
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import midas.base.http.withJsonDefaults
import midas.base.http.getJsonArray
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getString
import midas.base.http.parseArray
import midas.base.http.toJsonObject
import midas.math.hexToBigInteger
import midas.math.toBigInteger
import wallet.core.jni.EthereumAbiEncoder
import wallet.core.jni.EthereumAbiFunction

object EthCall : ChannelCall {
  /**
   * Numbers arrive as strings, so unsigned types are parsed into a wider type and then narrowed to
   * keep the same bits. Unknown types throw.
   */
  private fun EthereumAbiFunction.addParam(type: String, value: String, isOutput: Boolean) {
    when (type) {
      "int256" -> addParamInt256(value.decodeHex(), isOutput)
      "address" -> addParamAddress(value.decodeHex(), isOutput)
      "string" -> addParamString(value, isOutput)
      "uint16" -> addParamUInt16(value.toInt().toShort(), isOutput)
      "uint32" -> addParamUInt32(value.toLong().toInt(), isOutput)
      "uint64" -> addParamUInt64(value.toULong().toLong(), isOutput)
      "uint256[]" -> {
        addParamArray(isOutput)
        // Array values arrive as "<paramIndex>@<v1>,<v2>,..."
        val (index, valueStr) = value.split("@")
        valueStr.split(",").forEach {
          addInArrayParamUInt256(index.toInt(), it.decodeHex())
        }
      }

      "uint256" -> addParamUInt256(value.decodeHex(), isOutput)
      "bool" -> addParamBool(value.toBoolean(), isOutput)
      "int8" -> addParamInt8(value.toByte(), isOutput)
      "bytes" -> addParamBytes(value.decodeHex(), isOutput)
      "int16" -> addParamInt16(value.toShort(), isOutput)
      "int32" -> addParamInt32(value.toInt(), isOutput)
      "int64" -> addParamInt64(value.toLong(), isOutput)
      "uint8" -> addParamUInt8(value.toInt().toByte(), isOutput)
      "address[]" -> {
        addParamArray(isOutput)
        val (index, valueStr) = value.split("@")
        valueStr.split(",").forEach {
          addInArrayParamAddress(index.toInt(), it.decodeHex())
        }
      }
      else -> {
        throw Exception("Unsupported type $type")
      }
    }
  }

  /**
   * Returns a decoded value as text: 256-bit values as decimal, addresses as prefixed hex, and
   * smaller integers through the uint64 or uint8 getter.
   */
  private fun EthereumAbiFunction.getParam(type: String, index: Int, isOutput: Boolean) = when (type) {
    "int256", "uint256" -> getParamUInt256(index, isOutput).toBigInteger().toString()
    "address" -> getParamAddress(index, isOutput).encodePrefixed()
    "string", "bytes" -> getParamString(index, isOutput)
    "uint16", "uint32", "uint64", "int16", "int32", "int64" -> getParamUInt64(index, isOutput).toString()
    "bool" -> getParamBool(index, isOutput).toString()
    "int8", "uint8" -> getParamUInt8(index, isOutput).toString()
    else -> throw Exception("Unsupported type $type")
  }

  /**
   * Adds the parameters in listed order; a missing parameters array gives a call with no
   * arguments. The encoded bytes include the 4-byte selector.
   */
  private fun encodeAbi(obj: JsonObject): String {
    val function = EthereumAbiFunction(obj.getString("name"))
    obj.getJsonArrayOrNull("parameters")?.map { it.jsonObject }?.forEachIndexed { index, o ->
      val type = o.getString("type")
      var value = o.getString("value")
      if (type.endsWith("[]")) {
        // Prepends the parameter's own position, giving the "<index>@<values>" form that addParam
        // splits.
        value = "$index@$value"
      }
      function.addParam(type, value, false)
    }
    return EthereumAbiEncoder.encode(function).encodePrefixed()
  }

  private fun decodeAbi(data: JsonObject): String {
    val input = data.getString("data")
    // ABI description keyed by the 4-byte selector taken from the call data
    val json = buildJsonObject {
      // Data "0x12345678..." gives the key "12345678". Only each parameter's type is passed on,
      // and the values come from the data.
      putJsonObject(input.removePrefix("0x").take(8)) {
        // The name key must be present, or !! throws.
        put("name", data["name"]!!)
        putJsonArray("inputs") {
          data.getJsonArrayOrNull("parameters")?.map { it.jsonObject }?.forEach {
            addJsonObject { put("type", it.getString("type")) }
          }
        }
      }
    }
    // decodeCall takes the ABI as a string, so the object is serialized first. Only the inputs
    // array of its result is returned.
    val inputs = EthereumAbi.decodeCall(input.decodeHex(), Json.withJsonDefaults().encodeToString(json)).toJsonObject().getJsonArray("inputs")
    return Json.withJsonDefaults().encodeToString(inputs)
  }

  private fun decodeOutputAbi(obj: JsonObject): String {
    val data = obj.getString("data")
    val function = EthereumAbiFunction("")
    val inputParameters = obj.getJsonArrayOrNull("parameters")?.map { it.jsonObject }
    // Non-array parameters are registered as outputs and decoded together. The first array
    // parameter instead returns from the whole method, and later parameters are not looked at.
    inputParameters?.forEach { param ->
      val type = param.getString("type")
      if (type.endsWith("[]")) {
        // Removes the first hex word for 32, the offset that leads a single dynamic
        // array, so the data starts at the length word.
        val data2 = data.replaceFirst(EthereumAbiValue.encodeUInt32(32).encodeHex(), "").decodeHex()
        return when {
          type.contains("int") -> Json.withJsonDefaults().encodeToString(
            EthereumAbiValue.decodeArray(data2, "address[]").parseArray().map { it.jsonPrimitive.content.hexToBigInteger().toString() }
          )
          type == "address[]" -> Json.withJsonDefaults().encodeToString(
            EthereumAbiValue.decodeArray(data2, type).parseArray().map { "0x" + it.jsonPrimitive.content.takeLast(40) }
          )
          else -> {
            EthereumAbiValue.decodeArray(data2, type)
          }
        }
      } else {
        val valueStr = param.getString("value")
        function.addParam(type, valueStr, true)
      }
    }
    // A failed decode gives an empty JSON list instead of an exception.
    if (!EthereumAbiEncoder.decodeOutput(function, data.decodeHex())) {
      return Json.withJsonDefaults().encodeToString(listOf<String>())
    }
    // Values are read at the positions they were added, so the parameters must be listed in output
    // order.
    return Json.withJsonDefaults().encodeToString(obj.getJsonArrayOrNull("parameters")?.map { it.jsonObject }?.mapIndexed { index, o ->
      function.getParam(o.getString("type"), index, true)
    })
  }

  private object EthereumAbiValue {
    /**
     * Gives the 32-byte ABI word for index by encoding it as the only uint256 argument.
     */
    fun encodeUInt32(index: Int): ByteArray {
      val function = EthereumAbiFunction("")
      function.addParamUInt256(index.toByteArray(), false)
      val encoded = EthereumAbiEncoder.encode(function)
      // Drop the 4-byte function selector
      return encoded.slice(4)
    }

    /**
     * Cuts the hex into 64-character words and drops the first one, the length word. A length word
     * followed by two elements gives two strings.
     */
    fun decodeArray(value: ByteArray, type: String): String =
      Json.withJsonDefaults().encodeToString(value.encodeHex().chunked(64).drop(1))
  }

  /**
   * Unknown method names throw.
   */
  override fun call(method: String, data: JsonObject): String = when (method) {
    "encodeAbi" -> encodeAbi(data)
    "decodeOutputAbi" -> decodeOutputAbi(data)
    "decodeAbi" -> decodeAbi(data)
    else -> throw Exception("Un-implement method $method")
  }

  private object EthereumAbi {
    fun decodeCall(value: ByteArray, abi: String): String {
      // Only the first top-level value is read.
      val abiObj = abi.toJsonObject().values.first().jsonObject
      // 32-byte words after the 4-byte selector, as hex
      val payload = value.slice(4).encodeHex().chunked(64)
      // Input i takes the i-th word after the selector; more inputs than words throws.
      val decoded = abiObj.getJsonArrayOrNull("inputs")?.map { it.jsonObject }?.mapIndexed { i, obj ->
        val type = obj.getString("type")
        var value = payload[i]
        // Integer types become decimal, so a word ending in 0a gives 10. Addresses keep their last
        // 40 hex characters, which are 20 bytes. Other types stay as raw hex words.
        if (type.contains("int")) {
          value = value.hexToBigInteger().toString()
        } else if (type == "address") {
          value = "0x" + value.takeLast(40)
        }
        buildJsonObject { put("value", value) }
      }?.let { inputs ->
        buildJsonObject {
          putJsonArray("inputs") {
            inputs.forEach { add(it) }
          }
        }
      }
      // With no inputs array, decoded is null, and the string "null" is returned.
      return decoded.toString()
    }
  }
}
