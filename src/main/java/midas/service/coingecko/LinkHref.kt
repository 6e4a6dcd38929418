/*
 * Converts a links JSON object with snake_case keys to and from a data class with camelCase
 * properties through a hand-written KSerializer. The descriptor defines seven elements in a fixed
 * order. Deserialize reads them by index in that same order to build the constructor arguments,
 * and serialize writes them back under the same indices. Five elements are string lists and two
 * are single strings.
 */
package midas.service.coingecko

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * The annotation names no serializer, so the plugin also generates one keyed by the Kotlin
 * property names. The nested Serializer applies only where code refers to it.
 */
@Serializable
data class LinkHref(
    val homepage: List<String>,
    val blockchainSite: List<String>,
    val forum: List<String>,
    val chatUrl: List<String>,
    val announcement: List<String>,
    val facebook: String,
    val twitter: String,
) {

    object Serializer: KSerializer<LinkHref> {

        /**
         * Each element's position in this builder is its index. For example, "blockchain_site" is
         * index 1, which pairs it with blockchainSite in both methods below. Adding or reordering
         * an element means updating both methods to match.
         */
        override val descriptor = buildClassSerialDescriptor("links") {
            element("homepage", ListSerializer(String.serializer()).descriptor)
            element("blockchain_site", ListSerializer(String.serializer()).descriptor)
            element("official_forum_url", ListSerializer(String.serializer()).descriptor)
            element("chat_url", ListSerializer(String.serializer()).descriptor)
            element("announcement_url", ListSerializer(String.serializer()).descriptor)
            element("facebook_username", String.serializer().descriptor)
            element("twitter_screen_name", String.serializer().descriptor)
        }

        /**
         * Decodes indices 0 to 6 in turn and passes them positionally, so the index order must
         * follow the constructor's parameter order: lists first, then facebook and twitter.
         */
        override fun deserialize(decoder: Decoder): LinkHref = decoder.decodeStructure(descriptor) {
            LinkHref(
                decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer())),
                decodeSerializableElement(descriptor, 1, ListSerializer(String.serializer())),
                decodeSerializableElement(descriptor, 2, ListSerializer(String.serializer())),
                decodeSerializableElement(descriptor, 3, ListSerializer(String.serializer())),
                decodeSerializableElement(descriptor, 4, ListSerializer(String.serializer())),
                decodeStringElement(descriptor, 5),
                decodeStringElement(descriptor, 6),
            )
        }

        /**
         * Mirrors deserialize, writing each property under the index whose element name gives its
         * JSON key, for example twitter as "twitter_screen_name".
         */
        override fun serialize(encoder: Encoder, value: LinkHref) = encoder.encodeStructure(descriptor) {
            encodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()), value.homepage)
            encodeSerializableElement(descriptor, 1, ListSerializer(String.serializer()), value.blockchainSite)
            encodeSerializableElement(descriptor, 2, ListSerializer(String.serializer()), value.forum)
            encodeSerializableElement(descriptor, 3, ListSerializer(String.serializer()), value.chatUrl)
            encodeSerializableElement(descriptor, 4, ListSerializer(String.serializer()), value.announcement)
            encodeStringElement(descriptor, 5, value.facebook)
            encodeStringElement(descriptor, 6, value.twitter)
        }
    }
}
