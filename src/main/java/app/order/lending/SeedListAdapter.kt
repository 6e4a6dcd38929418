/*
 * Lists seed words in a RecyclerView with one fixed layout and no pro variant. Each holder writes
 * the SeedWordTag's name into tvSeedWord.
 */
package app.order.lending

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import wallet.model.SeedWordTag

class SeedListAdapter(
    private val seeds: ArrayList<SeedWordTag>
) : RecyclerView.Adapter<SeedListAdapter.SeedHolder>() {
    /**
     * Assigned on each holder creation and used only to inflate the row.
     */
    private lateinit var context: Context

    override fun onBindViewHolder(holder: SeedHolder, position: Int) {
        // The word is read at holder.adapterPosition, not at the position argument.
        val seed = seeds[holder.adapterPosition]
        holder.bind(seed)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeedHolder {
        context = parent.context
        val view = View.inflate(context, R.layout.item_seed, null)
        return SeedHolder(view)
    }

    override fun getItemCount(): Int = seeds.size

    class SeedHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {

        fun bind(seed: SeedWordTag) {
            // Only the name is shown; the holder keeps no other field of the tag.
            containerView.findViewById<TextView>(ViewIds.tvSeedWord).text = seed.getName()
        }
    }
}
