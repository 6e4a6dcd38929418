/*
 * Looks up a polymorphic deserializer by class name, or a serializer by value, and turns to og.c_2
 * when the receiver's lookup returns null.
 */
package app.serial

import kotlinx.serialization.encoding.Encoder

fun <T : Any> og.b_2<T>.findPolymorphicDecoder(
    decoder: ng.c_2,
    klassName: String?
): kg.a_2<out T> {
    return b(decoder, klassName) ?: og.c_2.b(klassName, d())
}

fun <T : Any> og.b_2<T>.findPolymorphicEncoder(
    encoder: Encoder,
    value: T
): kg.f_2<T> {
    return c(encoder, value) ?: og.c_2.a(value::class, d())
}
