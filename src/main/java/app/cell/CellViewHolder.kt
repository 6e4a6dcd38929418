/*
 * Holder that wraps a container view and exposes it unchanged as view.
 */
package app.cell

import android.view.View
import app.list.BaseHolder

class CellViewHolder(containerView: View) : BaseHolder(containerView) {
  val view = containerView
}
