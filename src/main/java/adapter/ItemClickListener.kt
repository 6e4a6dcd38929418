/*
 * Callback for a click on a list item, with its position.
 */
package adapter

interface ItemClickListener<T> {
    fun onItemClick(item: T, position: Int)
}
