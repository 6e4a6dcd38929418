/*
 * Describes a HashSet as a collection descriptor under its Kotlin serial name.
 */
package app.raldenor

import kotlinx.serialization.descriptors.SerialDescriptor

@PublishedApi
internal class HashSetDescriptor(elementDesc: SerialDescriptor) : CollectionDescriptor(elementDesc, null) {
	override val serialName: String = "kotlin.collections.HashSet"
}
