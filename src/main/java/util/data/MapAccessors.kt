/*
 * Typed getters for string-keyed maps. Each getter first tries the stored value as the wanted
 * type, catching a failed cast, and otherwise parses the value's string form. Variants either
 * throw, return null, or return a fallback when the key is missing or the value cannot be read.
 */
package util.data

import java.math.BigInteger
import midas.math.getZero
import midas.math.parseBigInteger
import midas.math.parseBigIntegerOrNull

fun hashMapFrom(vararg pairs: Pair<String, Any>): HashMap<String, Any> {
    return hashMapOf(*pairs)
}

fun HashMap<String, Any>.getOr(key: String, fallback: String = ""): String {
    return get(key)?.toString() ?: fallback
}

fun HashMap<String, Any>.getOrNull(key: String): String? {
    return get(key)?.toString()
}

fun HashMap<String, Any>.hasKey(key: String): Boolean {
    return containsKey(key)
}

fun HashMap<String, Any>.getBoolean(key: String, default: Boolean = false): Boolean {
    // A stored Boolean is returned as it is; otherwise the string form is parsed, so "TRUE" gives
    // true, and a missing key gives default.
    return (try { get(key) as Boolean? } catch (e: Throwable) { null })
            ?: getOr(key, default.toString()).toBoolean()
}

fun HashMap<String, Any>.getString(key: String): String {
    // Throws when the key is missing or mapped to null, so every getter that falls back on this
    // one also throws in that case.
    return get(key)
            ?.toString()
            ?: throw Exception("Not found value for key ${key}")
}

val defaults: HashMap<String, Any> = HashMap(emptyMap())

fun HashMap<String, Any>.getBigInteger(key: String): BigInteger {
    return (try { get(key) as BigInteger? } catch (e: Throwable) { null })
            ?: getString(key).parseBigInteger()
}

fun HashMap<String, Any>.getBigIntegerOrNull(key: String): BigInteger? {
    return (try { get(key) as BigInteger? } catch (e: Throwable) { null })
            ?: getOrNull(key)?.parseBigInteger()
}

fun HashMap<String, Any>.getBigIntegerOr(key: String, fallback: BigInteger = getZero()): BigInteger {
    return (try { get(key) as BigInteger? } catch (e: Throwable) { null })
            ?: getOr(key).parseBigIntegerOrNull()
            ?: fallback
}

fun HashMap<String, Any>.getDouble(key: String): Double {
    return (try { get(key) as Double? } catch (e: Throwable) { null })
            ?: getString(key).toDouble()
}

fun HashMap<String, Any>.getLong(key: String): Long {
    return (try { get(key) as Long? } catch (e: Throwable) { null })
            ?: getString(key).toLong()
}

fun HashMap<String, Any>.getLongOrNull(key: String): Long? {
    return (try { get(key) as Long? } catch (e: Throwable) { null })
            ?: getOrNull(key)?.toLong()
}

fun HashMap<String, Any>.getLongOr(key: String, fallback: Long): Long {
    return (try { get(key) as Long? } catch (e: Throwable) { null })
            ?: getOr(key).toLongOrNull()
            ?: fallback
}
