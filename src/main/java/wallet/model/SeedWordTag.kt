/*
 * A selectable named tag whose equality and hash depend only on its id. Tags with different names
 * or selection states still match in sets and maps.
 */
package wallet.model

class SeedWordTag(id: String, private val name: String, private var isSelected: Boolean) {
    private var tagId = id
    fun getName() = name

    fun isSelected() = isSelected

    fun setSelected(selected: Boolean) {
        isSelected = selected
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != SeedWordTag::class.java) return false
        val tagObject = other as SeedWordTag

        return tagId == tagObject.tagId
    }

    override fun hashCode() = tagId.hashCode()

}
