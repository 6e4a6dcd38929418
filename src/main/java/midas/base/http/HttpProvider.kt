/*
 * Wraps one Ktor HTTP client bound to a base URL and offers GET, POST, form and JSON-RPC calls
 * whose replies come back as text or parsed JSON. Every request URL is the base URL joined to an
 * endpoint path. The JSON-RPC calls encode requests with kotlinx.serialization, send them through
 * the string-body simplePost to the base URL, and decode the reply text. Map-based posts first
 * turn arbitrary values into a JsonObject through toJsonElement, then hand off to the
 * serializer-based simplePost.
 */
package midas.base.http

import app.api.ApiClient.withHostOverride
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.content.TextContent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class HttpProvider(val url: String) {
    /**
     * With expectSuccess false, Ktor returns non-2xx responses as bodies instead of throwing, so
     * error payloads reach callers as text.
     */
    private val client = HttpClient() {
        expectSuccess = false
    }.withHostOverride()
    /**
     * This is plain concatenation with no separator added, so a base of "x/api" and an endpoint of
     * "v1" give "x/apiv1". Callers must include the slash.
     */
    private fun buildUrl(endpoint: String): String = url + endpoint

    @Serializable
    data class JsonRpcRequest(
        var id: String? = null,
        val jsonrpc: String? = null,
        val method: String? = null,
        val params: JsonArray? = null
    )

    /**
     * Because result defaults to JsonNull, a reply with no result key still decodes, and
     * callJsonRpc tests for JsonNull to detect failure.
     */
    @Serializable
    data class JsonRpcResponse(
        val id: String? = null,
        val jsonrpc: String? = null,
        val result: JsonElement = JsonNull,
        val error: JsonObject? = null
    )

    /**
     * All requests go out as one JSON array in a single POST to the base URL, and the reply is
     * decoded as an array. No error check happens here, so callers must inspect each response's
     * error field.
     */
    suspend fun callBatchJsonRpc(params: List<JsonRpcRequest>): List<JsonRpcResponse> {
        val json = Json.Default.withJsonDefaults()
        val body = json.encodeToString(ListSerializer(JsonRpcRequest.serializer()), params)
        val responseText = simplePost(data = body)
        return json.decodeFromString(
            ListSerializer(JsonRpcResponse.serializer()),
            responseText
        )
    }

    suspend fun callJsonRpc(params: JsonRpcRequest): JsonRpcResponse {
        val body: String = Json.Default.encodeToString(JsonRpcRequest.serializer(), params)
        val responseText = simplePost(data = body)
        val response = Json.Default.withJsonDefaults().decodeFromString(JsonRpcResponse.serializer(), responseText)
        // A null result with an error object means the call failed; surface the error message
        if (response.result is JsonNull && response.error != null) throw Exception(response.error["message"]?.jsonPrimitive?.content ?: "")
        // A response that carries an error alongside a non-null result is returned, not thrown.
        return response
    }

    /**
     * Each map entry becomes one query parameter, and an empty map sends no query string.
     */
    suspend fun getString(endPoint: String,  params: Map<String,String> = mapOf()): String {
         return client.get<String>(buildUrl(endPoint)) {
              for(param in params) parameter(param.key, param.value)
         }
    }
    /**
     * Parameter values are stringified with toString, so 5 is sent as "5". Headers are appended to
     * the request rather than replacing existing ones.
     */
    suspend fun simpleGet(endPoint: String = "", params: Map<String, Any> = mapOf(), expect: ContentType = ContentType.Application.Json, headers: List<Pair<String, String>>? = null): String {
        val urlBuilder = URLBuilder(buildUrl(endPoint))
        for ((key, value) in params) {
            urlBuilder.parameters.append(key, value.toString())
        }
        val url = urlBuilder.buildString()

        return client.get<String>(url) {
            headers?.forEach { header: Pair<String, String> ->
                this.headers.append(header.first, header.second)
            }
        }
    }

    /**
     * The data is serialized with the given serializer into a JSON body, and the reply text is
     * parsed by parseJson.
     */
    suspend fun <T> simplePost(endPoint: String = "", data: T, type: KSerializer<T>, headers: List<Pair<String, String>>? = null): JsonElement {
        val json = Json.Default
        return parseJson(client.post<String>(buildUrl(endPoint)) {
            headers?.forEach { header: Pair<String, String> ->
                this.headers.append(header.first, header.second)
            }
            body = TextContent(json.encodeToString(type, data), ContentType.Application.Json)
        })
    }

    /**
     * The ContentType labels the outgoing body. When data is null, the POST is sent without a
     * body.
     */
    suspend fun simplePost(
        endPoint: String = "",
        data: String? = null,
        expectedContentType: ContentType = ContentType.Application.Json
    ): String {
        return client.post<String>(buildUrl(endPoint)) {
            if(data != null) body = TextContent(data, expectedContentType)
        }
    }

    suspend fun simplePost(
        endPoint: String = "",
        data: Map<String, Any>,
        headers: List<Pair<String, String>>? = null
    ): String {
        // For example, mapOf("n" to 1, "tags" to listOf("a", null)) becomes {"n":1,"tags":["a"]}.
        val jsonElement = JsonObject(data.mapValues { (key: String, value: Any) -> toJsonElement(value) })
        // The parsed reply is turned back into text with toString, so callers get re-serialized
        // JSON rather than the raw body.
        return simplePost(endPoint, jsonElement, JsonObject.serializer(), headers).toString()
    }
    suspend fun simpleSubmitForm(
        endPoint: String = "",
        data: Map<String, String> = mapOf(),
        isGet: Boolean = false
    ): String {
        val formParams = Parameters.build {
            for ((key, value) in data) {
                append(key, value)
            }
        }
        // In GET mode the fields go into the query string. Otherwise they are sent as a
        // form-url-encoded POST body.
        return client.request<String> {
            if(isGet) {
                this.method = HttpMethod.Get
                this.url.parameters.appendAll(formParams)
            } else this.method = HttpMethod.Post
            if(!isGet) body = FormDataContent(formParams)
            url(buildUrl(endPoint))
        }
    }


    /**
     * This recurses into nested lists and maps. List nulls are dropped, map keys are stringified,
     * and a null map value throws NullPointerException through the !! operator.
     */
    private fun toJsonElement(value: Any): JsonElement {
        return when (value) {
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is List<*> -> Json.Default.encodeToJsonElement(
                ListSerializer(JsonElement.serializer()),
                value.mapNotNull { it?.let { element -> toJsonElement(element) } }
            )
            is Map<*, *> -> Json.Default.encodeToJsonElement(
                MapSerializer(String.serializer(), JsonElement.serializer()),
                value.mapKeys { it.key.toString() }.mapValues { toJsonElement(it.value!!) }
            )
            else -> JsonPrimitive(value.toString()) // Fallback for other object types or unconvertible values
        }
    }

}
