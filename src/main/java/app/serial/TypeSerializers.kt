/*
 * Resolves a KSerializer from a KClass or a KType. A type without arguments is looked up by its
 * class and then in the module. A type with arguments first gets one serializer per argument, and
 * these are then combined according to the type's root class. Nullable types are wrapped at the
 * end by nullableIfNeeded.
 */
package app.serial

import app.serial.g_2
import kotlinx.serialization.KSerializer
import app.raldenor.a0_2
import app.raldenor.f_2
import app.raldenor.g1_2
import app.raldenor.h0_2
import app.raldenor.j0_2
import app.raldenor.x0_2
import app.raldenor.y0_2
import app.raldenor.y_2
import kotlin.reflect.KClass
import kotlin.reflect.KType

@Suppress("UNCHECKED_CAST")
private fun createSerializerFor(module: rg.b_2, types: List<KType>, rootClass: KClass<Any>): KSerializer<out Any?> {
    // The serializers keep the order of the type arguments, and the branches below index into them
    // by position: a Map uses two and a Triple uses three.
    val serializers = types.map { g_2.c(module, it) }
    // The match is on exact class equality, so a class not listed here, such as TreeMap, falls
    // through to the else branch.
    return when (rootClass) {
        List::class,
        MutableList::class,
        ArrayList::class -> {
            f_2(serializers[0])
        }
        HashSet::class -> {
            a0_2(serializers[0])
        }
        Set::class,
        MutableSet::class,
        LinkedHashSet::class -> {
            j0_2(serializers[0])
        }
        HashMap::class -> {
            y_2(serializers[0], serializers[1])
        }
        Map::class,
        MutableMap::class,
        LinkedHashMap::class -> {
            h0_2(serializers[0], serializers[1])
        }
        Map.Entry::class -> {
            lg.a_2.j(serializers[0], serializers[1])
        }
        Pair::class -> {
            lg.a_2.l(serializers[0], serializers[1])
        }
        Triple::class -> {
            lg.a_2.o(serializers[0], serializers[1], serializers[2])
        }
        else -> {
            // The element class is taken from the first type argument
            if (x0_2.j(rootClass)) lg.a_2.a(types[0].classifier as KClass<Any>, serializers[0])
            else x0_2.c(rootClass, *serializers.toTypedArray()) ?:
                throw IllegalArgumentException("Can't find a method to construct serializer for type ${rootClass.simpleName}. " +
                    "Make sure this class is marked as @Serializable or provide serializer explicitly.")
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> nullableIfNeeded(serializer: KSerializer<T>, isNullable: Boolean): KSerializer<T?> =
    if (isNullable) lg.a_2.p(serializer) else serializer as KSerializer<T?>


/**
 * Tries g_2.d first and falls back to y0_2.d.
 */
fun <T : Any> serializerFor(clazz: KClass<T>): KSerializer<T> = g_2.d(clazz) ?: y0_2.d(clazz)

/**
 * Finds a serializer for [type] without a contextual module.
 * Throws if no serializer for [type] is found.
 */
fun serializerForType(type: KType): KSerializer<Any?> {
    return nullableIfNeeded(
        findSerializerForType(rg.d_2.a(), type) ?: x0_2.k(y0_2.c(type)),
        type.isMarkedNullable
    )
}

/**
 * Finds a serializer for [type], falling back to the contextual serializer of its root class
 * in [module]. Throws if none is found.
 */
fun serializerForTypeWith(module: rg.b_2, type: KType): KSerializer<Any?> {
    val rootClass = y0_2.c(type)
    val isNullable = type.isMarkedNullable
    // The order is the lookup by type, then the module's entry for the root class, then x0_2.k.
    findSerializerForType(module, type)?.let { return nullableIfNeeded(it, isNullable) }
    module.b(rootClass)?.let { cached ->
        return nullableIfNeeded(cached, isNullable)
    }
    // The function has no return here, so x0_2.k must have type Nothing for this to compile; it
    // never returns normally.
    x0_2.k(y0_2.c(type))
}

@Suppress("UNCHECKED_CAST")
private fun findSerializerForType(module: rg.b_2, type: KType): KSerializer<Any>? {
    val rootClass = y0_2.c(type)
    // A star projection such as List<*> has a null type, and requireNotNull throws
    // IllegalArgumentException for it.
    val args = type.arguments.map { requireNotNull(it.type) { "Star projections in type arguments are not allowed, but had $type" } }
    // The module is consulted only when the type has no arguments; generic types go through
    // createSerializerFor.
    return if (args.isEmpty()) g_2.d(rootClass) ?: module.b(rootClass)
    else createSerializerFor(module, args, rootClass) as KSerializer<Any>
}

/**
 * Returns null only when both x0_2.b and g1_2.b return null.
 */
fun <T : Any> KClass<T>.serializerOrNullFor(): KSerializer<T>? = x0_2.b(this) ?: g1_2.b(this)
