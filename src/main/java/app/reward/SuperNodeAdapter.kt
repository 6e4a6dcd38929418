/*
 * Binds a fixed list of McashSuperNode entries into RecyclerView rows showing the name, URL and
 * vote share. It forwards vote-button and name clicks to a SuperNodeListener. The row whose
 * address equals selectedAddress is styled as already voted. Pro users get gradient layouts and
 * backgrounds, while others get tinted buttons.
 */
package app.reward

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import app.extensions.formatFixed
import kotlinx.android.synthetic.main.item_supernode.view.*
import midas.chain.tron.model.McashSuperNode

class SuperNodeAdapter(
        private val votes: List<McashSuperNode>,
        private val listener: SuperNodeListener
) : RecyclerView.Adapter<SuperNodeAdapter.SuperNodeViewHolder>() {

    class SuperNodeViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView)

    interface SuperNodeListener {
        fun onVote(node: McashSuperNode)
        fun onNodeClick(node: McashSuperNode)
    }

    /**
     * Changing this does not refresh rows already bound. Rows pick up the new value only when
     * rebound.
     */
    var selectedAddress = ""

    override fun onBindViewHolder(holder: SuperNodeViewHolder, position: Int) {
        val context = holder.itemView.context
        val superNode = votes[position]
        holder.containerView.name.text = superNode.name
        holder.containerView.address.text = superNode.url
        // For example, 1200 votes at a votesPercentage of 12.3 show as 1200 followed by the
        // percentage, formatted by formatFixed to two decimal places.
        holder.containerView.voteCount.text =  "${superNode.votes} (${formatFixed(superNode.votesPercentage, 2)}%)"
        holder.containerView.btnVote.setOnClickListener { listener.onVote(superNode) }

        holder.containerView.name.setOnClickListener { listener.onNodeClick(superNode) }

        // Both branches set the background and the label, because recycled views would otherwise
        // keep the other state's styling.
        if (selectedAddress == superNode.address) {
            if (AppFlags.isProUser())
            {
                holder.containerView.btnVote.setBackgroundResource(R.drawable.btn_red_gradient)
            }
            else
            {
                holder.containerView.btnVote.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.red)
            }
            holder.containerView.btnVote.text = context.getText(R.string.txt_voted)
        } else {
            if (AppFlags.isProUser())
            {
                holder.containerView.btnVote.setBackgroundResource(R.drawable.btn_green_gradient)
            }
            else
            {
                holder.containerView.btnVote.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.green_1)
            }
            holder.containerView.btnVote.text = context.getText(R.string.txt_vote)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuperNodeViewHolder {
        // The view type is ignored, since every row uses the same layout for the current user
        // type.
        val txtLayout =
            if (AppFlags.isProUser()) R.layout.item_supernode_pro else R.layout.item_supernode
        return SuperNodeViewHolder(LayoutInflater.from(parent.context).inflate(txtLayout, parent, false))
    }

    override fun getItemCount(): Int {
        return votes.size
    }
}
