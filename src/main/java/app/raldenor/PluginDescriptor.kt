/*
 * Describes a plugin-generated class whose element names and optional flags are filled in order
 * through addElement, while element and type-parameter descriptors come lazily from the generated
 * serializer. The name-to-index map, child serializers, type parameters and hash code are each
 * computed once on first use. Every addElement call must therefore happen before any name lookup,
 * namesSet, toString or hashCode.
 */
package app.raldenor

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * A PluginDescriptor implements class descriptor for plugin generated serializers.
 */
@ExperimentalSerializationApi
internal open class PluginDescriptor(
	override val serialName: String,
	private val generatedSerializer: GeneratedSerializer<*>?,
	final override val elementsCount: Int,
) : SerialDescriptor {

	/**
	 * Index of the last filled slot; -1 means no element has been added yet.
	 */
	private var lastIndex = -1
	private val elementNames: Array<String> = Array(elementsCount) { "[UNINITIALIZED]" }
	private val elementAnnotations: Array<MutableList<Annotation>?> = arrayOfNulls(elementsCount)
	private val elementOptionals: BooleanArray = BooleanArray(elementsCount)

	/**
	 * Built from the names present at first access; when two elements share a name, the higher
	 * index wins.
	 */
	private val indicesByName: Map<String, Int> by lazy { buildIndices() }

	private val childSerializers: Array<KSerializer<*>> by lazy {
		generatedSerializer?.childSerializers() ?: emptyArray()
	}

	private val typeParameterDescriptors: Array<SerialDescriptor> by lazy {
		DescriptorArrays.compactArray(generatedSerializer?.typeParametersSerializers()?.map { it.descriptor })
	}

	private val hashCodeValue by lazy {
		PluginDescriptorFactory.hashCodeImpl(this, typeParameterDescriptors)
	}

	val namesSet: Set<String>
		get() = indicesByName.keys

	private fun buildIndices(): Map<String, Int> {
		val generatedNames = elementNames
		val indices = HashMap<String, Int>()
		for (i in generatedNames.indices) {
			indices[generatedNames[i]] = i
		}
		return indices
	}

	override val isNullable: Boolean
		get() = false

	override val kind: SerialKind
		get() = StructureKind.CLASS

	override fun getElementIndex(name: String): Int =
		indicesByName[name] ?: CompositeDecoder.UNKNOWN_NAME

	/**
	 * When the generated serializer is null the child array is empty, so every index throws.
	 */
	override fun getElementName(index: Int): String = elementNames[index]

	final override fun isElementOptional(index: Int): Boolean = elementOptionals[index]

	final override fun getElementAnnotations(index: Int): List<Annotation> =
		elementAnnotations[index] ?: emptyList()

	override fun getElementDescriptor(index: Int): SerialDescriptor = childSerializers[index].descriptor

	/**
	 * Fills the next slot; calling this more than elementsCount times runs past the arrays and
	 * throws.
	 */
	fun addElement(name: String, isOptional: Boolean) {
		elementNames[++lastIndex] = name
		elementOptionals[lastIndex] = isOptional
		elementAnnotations[lastIndex] = null
	}

	/**
	 * Element names and optional flags are not compared. Only the serial name, type parameters,
	 * element count, and each element descriptor's serial name and kind are compared.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is PluginDescriptor) return false
		if (serialName != other.serialName) return false
		if (!typeParameterDescriptors.contentEquals(other.typeParameterDescriptors)) return false
		if (elementsCount != other.elementsCount) return false
		for (index in 0 until elementsCount) {
			if (getElementDescriptor(index).serialName != other.getElementDescriptor(index).serialName) return false
			if (getElementDescriptor(index).kind != other.getElementDescriptor(index).kind) return false
		}
		return true
	}

	override fun hashCode(): Int = hashCodeValue

	/**
	 * Entries follow HashMap iteration order, which need not match element index order.
	 */
	override fun toString(): String {
		return indicesByName.entries.joinToString(", ", "$serialName(", ")") {
			"${it.key}: ${getElementDescriptor(it.value).serialName}"
		}
	}
}
