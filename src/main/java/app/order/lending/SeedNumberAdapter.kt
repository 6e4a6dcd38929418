/*
 * Shows seed strings in numbered rows. It uses pro or regular layouts chosen at holder creation,
 * and each holder writes the word together with its one-based index.
 */
package app.order.lending

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

class SeedNumberAdapter(
    private var seeds: ArrayList<String>
) : RecyclerView.Adapter<SeedNumberAdapter.SeedNumberHolder>() {
    /**
     * Holds the parent's context from the latest holder creation, used for inflation.
     */
    private lateinit var context: Context

    override fun onBindViewHolder(holder: SeedNumberHolder, position: Int) {
        // Both this lookup and the number shown in bind come from adapterPosition, so word and
        // number stay paired; for example, index 2 shows seeds[2] as number 3.
        val seed = seeds[holder.adapterPosition]
        holder.bind(seed)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeedNumberHolder {
        context = parent.context

        // Choose the pro or the regular layout
        val layoutId = if (AppFlags.isProUser()) {
            R.layout.item_seed_circle_number_pro
        } else {
            R.layout.item_seed_circle_number
        }

        // The row is inflated with a null root; the pro flag is read here once per holder.
        val view = View.inflate(context, layoutId, null)
        return SeedNumberHolder(view)
    }

    override fun getItemCount() = seeds.size

    class SeedNumberHolder(
        val containerView: View
    ) : RecyclerView.ViewHolder(containerView) {

        fun bind(seed: String) {
            containerView.findViewById<TextView>(ViewIds.tvSeed).text = seed
            // The shown number is one-based: an adapterPosition value of 0 displays "1".
            containerView.findViewById<TextView>(ViewIds.tvSeedNumber).text = (adapterPosition + 1).toString()
        }
    }
}
