package app.settings

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a JSON boolean that the server may also send as a number (1 is true, 0 is false) or as a
 * string ("true" or "1"). Anything else reads as false.
 */
object BooleanAdapter : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean {
        if (!json.isJsonPrimitive) return false
        val primitive = json.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            primitive.isNumber -> primitive.asInt == 1
            else -> primitive.asString.trim().let { it.equals("true", ignoreCase = true) || it == "1" }
        }
    }
}
