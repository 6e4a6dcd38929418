/*
 * Turns a Realm change set into RecyclerView adapter notifications so only affected rows are
 * redrawn. An INITIAL set refreshes everything; later sets replay removals, then insertions, then
 * content changes, in that order.
 */
package app.realm

import androidx.recyclerview.widget.RecyclerView
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmModel

class AdapterChangesApplier<out T : RealmModel>(private val realmChanges: RealmChanges<T>) {
    fun applyChanges(adapter: RecyclerView.Adapter<*>) {
        val changeSet = realmChanges.changeSet

        if (changeSet.state == OrderedCollectionChangeSet.State.INITIAL) {
            adapter.notifyDataSetChanged()
        } else {
            // Deletions go from the end so earlier indices stay valid.
            val ranges = changeSet.deletionRanges
            for (i in ranges.indices.reversed()) {
                val range = ranges[i]
                adapter.notifyItemRangeRemoved(range.startIndex, range.length)
            }

            // Insertion indices refer to the updated list, so they are applied only after all
            // removals, in ascending order.
            for (range in changeSet.insertionRanges) {
                adapter.notifyItemRangeInserted(range.startIndex, range.length)
            }

            for (range in changeSet.changeRanges) {
                adapter.notifyItemRangeChanged(range.startIndex, range.length)
            }
        }
    }
}
