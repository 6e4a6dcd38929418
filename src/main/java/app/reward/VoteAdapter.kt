/*
 * RecyclerView adapter that lists super nodes with their name, voter share, annualized rate and a
 * vote button. The node whose address equals selectedId gets the red "voted" style, and every
 * other row gets the green "vote" style, in both pro and normal looks. Taps on the vote button and
 * on the node name go to VoteListener. setSelectedId only stores the address, so the caller must
 * redraw the rows for the change to show.
 */
package app.reward

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.extensions.formatFixed
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import midas.chain.tron.model.TronSuperNode

class VoteAdapter(private val votes: List<TronSuperNode>, private val listener: VoteListener) :
	RecyclerView.Adapter<VoteAdapter.VoteHolder>() {

	/**
	 * Address of the node shown as voted.
	 */
	private var selectedId = ""

	override fun onBindViewHolder(holder: VoteHolder, position: Int) {
		with(holder.containerView) {
			val context = holder.containerView.context
			val node = votes[position]
			findViewById<TextView>(ViewIds.nodeName).text = node.name
			// Shows 100 minus brokerage, so a brokerage of 20 is shown as "80%".
			findViewById<TextView>(ViewIds.voterShare).text = (100 - node.brokerage).toString() + "%"
			findViewById<TextView>(ViewIds.annualizedRate).text = formatFixed(node.annualizedRate, 2)
			this.findViewById<Button>(ViewIds.voteButton).setOnClickListener { listener.onVote(node) }
			this.findViewById<TextView>(ViewIds.nodeName).setOnClickListener { listener.onNodeDetail(node) }

			val button = findViewById<Button>(ViewIds.voteButton)

			// Both branches set the background and text because holders are recycled; setting only
			// one style would leave a stale look on a reused row.
			if (selectedId == node.address) {
					if (AppFlags.isProUser())
						button.setBackgroundResource(R.drawable.btn_red_gradient)
					else
						button.backgroundTintList = ContextCompat.getColorStateList(context, R.color.red)
					button.text = context.getText(R.string.txt_voted)
			}else {
				if (AppFlags.isProUser())
					button.setBackgroundResource(R.drawable.btn_green_gradient)
				else
					button.backgroundTintList = ContextCompat.getColorStateList(context, R.color.green_1)
				button.text = context.getText(R.string.txt_vote)
			}
		}
	}

	/**
	 * The pro flag selects the row layout; both layouts need the ViewIds used in binding.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		VoteHolder(LayoutInflater.from(parent.context).inflate(
			if (AppFlags.isProUser()) R.layout.item_supernode_pro
			else R.layout.item_supernode, parent, false))

	class VoteHolder(val containerView: View) : RecyclerView.ViewHolder(containerView)

	interface VoteListener {
		fun onVote(voteItem: TronSuperNode)
		fun onNodeDetail(voteItem: TronSuperNode)
	}

	/**
	 * This does not notify the adapter, so rows keep their old style until they are rebound.
	 */
	fun setSelectedId(id: String) {
		this.selectedId = id
	}

	override fun getItemCount() = this.votes.size
}
