/*
 * Supplies a list item base whose view holder is always a CellViewHolder wrapping the given cell
 * view.
 */
package app.cell

import android.view.View
import android.view.ViewGroup
import app.list.ListItem

abstract class CellAdapter<T>(item: T) : ListItem<T, CellViewHolder>(item) {
  override fun createViewHolder(parent: ViewGroup, cellView: View): CellViewHolder {
    return CellViewHolder(cellView)
  }
}
