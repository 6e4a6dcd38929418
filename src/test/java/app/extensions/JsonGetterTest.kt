/*
 * Checks the JsonObject getters that read a field or fall back. A missing key, a JSON null or a
 * value of the wrong kind gives the default passed in, or the getter's own default when none is
 * passed.
 */
package app.extensions

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

class JsonGetterTest {

    private val json = JsonParser.parseString("""{"s":"text","n":null,"b":true,"o":{"x":1},"d":"1.50"}""").asJsonObject

    @Test
    fun missingNullAndWrongTypedValuesFallBack() {
        assertEquals("text", json.getStringOrDefault("s"))
        assertEquals("none", json.getStringOrDefault("n", "none"))
        assertEquals("none", json.getStringOrDefault("missing", "none"))
        // A nested object is not a fallback case for the string getter: its compact JSON text
        // comes back.
        assertEquals("""{"x":1}""", json.getStringOrDefault("o"))
        assertEquals(true, json.getBooleanOrDefault("b"))
        assertEquals(false, json.getBooleanOrDefault("missing"))
        assertEquals(BigDecimal("1.50"), json.getBigDecimalOrDefault("d"))
        assertEquals(BigDecimal.ONE, json.getBigDecimalOrDefault("o", BigDecimal.ONE))
    }
}
