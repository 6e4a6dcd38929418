/*
 * Shows contacts in a RecyclerView, using one layout for pro users and another otherwise, and
 * passes user actions to a ContactActionListener. Each holder binds the name and address. A row
 * click goes to onContactClick. A menu button opens an edit/delete dropdown anchored on that
 * button, and the button is shown only for contacts with a positive time.
 */
package app.order.lending

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.ContactObject

class ContactListAdapter(
    private val listener: ContactActionListener,
    private var contacts: List<ContactObject>
) : RecyclerView.Adapter<ContactListAdapter.ContactHolder>() {

    override fun onBindViewHolder(holder: ContactHolder, position: Int) {
        val contact = contacts[position]
        holder.bind(contact)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder {

        // The pro flag is read each time a holder is created, so rows made before and after a flag
        // change can use different layouts.
        val layoutId = if (AppFlags.isProUser()) {
            R.layout.item_contact_pro
        } else {
            R.layout.item_contact
        }

        val view = View.inflate(parent.context, layoutId, null)
        return ContactHolder(listener, view)
    }
    /**
     * This only replaces the list reference and sends RecyclerView no notification, so the caller
     * must trigger a refresh before the new items appear.
     */
    fun setContacts(contacts: List<ContactObject>) {
        this.contacts = contacts
    }

    override fun getItemCount() = contacts.size

    class ContactHolder(val listener: ContactActionListener, val containerView: View) : RecyclerView.ViewHolder(containerView) {

        /**
         * The entry order matters: onPopupItemClick treats index 0 as edit and every other index
         * as delete.
         */
        private fun showContactMenu(context: Context, holder: ContactHolder, contact: ContactObject, v: View) {
            val popupItems = listOf(context.getString(R.string.edit), context.getString(R.string.delete))

            DropDown.Builder(context, popupItems)
                .setAnchor(holder.containerView.findViewById<View>(ViewIds.imvMenu))
                .setOnItemClickListener { parent, view, position, id ->
                    holder.onPopupItemClick(holder, contact, parent, view, position, id)
                }
                .build()
                .show()
        }

        // First menu entry edits the contact, the other deletes it
        private fun onPopupItemClick(holder: ContactHolder, contact: ContactObject, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (position == 0) holder.listener.onEditContact(contact) else holder.listener.onDeleteContact(contact)
        }

        private fun onRowClick(holder: ContactHolder, contact: ContactObject, v: View?) {
            holder.listener.onContactClick(contact)
        }

        fun bind(contact: ContactObject) {
            containerView.findViewById<TextView>(ViewIds.tvContactName).text = contact.name
            containerView.findViewById<TextView>(ViewIds.tvContactAddress).text = contact.address
            val context = containerView.context
            // A contact with time 0 or below gets no menu; for example, time 0 sets GONE. Setting
            // visibility on every bind also resets recycled rows.
            containerView.findViewById<View>(ViewIds.imvMenu).visibility = if (contact.time > 0) View.VISIBLE else View.GONE

            // Listeners are set again on each bind, so a recycled holder reports the contact it
            // now shows, not the one it showed before.
            containerView.findViewById<AppCompatImageView>(ViewIds.imvMenu).setOnClickListener { showContactMenu(context, this, contact, it) }
            containerView.findViewById<LinearLayout>(ViewIds.layoutContact).setOnClickListener { onRowClick(this, contact, it) }
        }
    }

    /**
     * Callbacks for the three row actions: row click, menu edit and menu delete.
     */
    interface ContactActionListener {
        fun onDeleteContact(contact: ContactObject)
        fun onContactClick(contact: ContactObject)
        fun onEditContact(contact: ContactObject)
    }
}
