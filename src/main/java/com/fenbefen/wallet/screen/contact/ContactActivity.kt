/*
 * Lists the saved contacts for one chain, plus wallets of other profiles on that chain, and lets
 * the user pick, edit, delete or add one. The chain arrives as the "chain" extra, which the
 * companion starters set when they launch this screen for a result. Picking a contact returns its
 * address to the caller and closes the screen. Edits and additions happen in AddContactActivity,
 * and onResume rebuilds the list so those changes show on return. Deleting a contact reloads the
 * list at once.
 */
package com.fenbefen.wallet.screen.contact

import app.order.lending.ContactListAdapter
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.ContactObject
import com.fenbefen.wallet.model.Profile
import com.fenbefen.wallet.model.WalletInfo
import app.config.AppFlags
import app.config.DeviceSecurity
import app.extensions.deleteFromRealmSafely
import kotlinx.android.synthetic.main.activity_contact.*
import profile.ProfileManager
import app.settings.ToastHelper

class ContactActivity : BaseActivity() {

    private lateinit var chain: String
    private var contacts = emptyList<ContactObject>()
    lateinit var mAdapter: ContactListAdapter

    override fun onResume() {
        super.onResume()

        loadContacts()
    }

    /**
     * Pro users get a separate layout, so both layouts must provide the recyclerView, backButton,
     * addButton and llNoData ids used below.
     */
    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_contact_pro else R.layout.activity_contact

    override fun initViews() {
        // Falls back to "ETH" when the extra is missing, so loadContacts always has a chain to
        // filter on.
        chain = intent?.extras?.getString("chain") ?: "ETH"

        mAdapter = ContactListAdapter(object : ContactListAdapter.ContactActionListener {
            override fun onContactClick(contactObject: ContactObject) {
                val intent = Intent()
                // The address travels under the SEND_DATA name. The caller reads it back in its
                // activity result for the request code it passed.
                intent.putExtra(DeviceSecurity.ExportAction.SEND_DATA.toString(), contactObject.address)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onDeleteContact(contactObject: ContactObject) {
                // Reloading afterwards rebuilds the adapter's list without the removed contact.
                contactObject.deleteFromRealmSafely()
                ToastHelper.showStringResource(R.string.txt_success)
                loadContacts()
            }

            override fun onEditContact(contactObject: ContactObject) {
                AddContactActivity.start(this@ContactActivity, contactObject)
            }
        }, contacts)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter

        backButton.setOnClickListener(::onBackClicked)
        addButton.setOnClickListener(::onAddContactClicked)
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun onAddContactClicked(view: View) {
        AddContactActivity.startWithChain(this, chain)
    }

    /**
     * Wallets whose profile can no longer be found are dropped by mapNotNull. A wallet without an
     * address becomes a contact with an empty address.
     */
    private fun loadContacts() {
        // Wallets of other profiles on the same chain are offered as contacts too
        contacts = ContactObject.findByChain(chain) + WalletInfo.findAllWallets()
            .filter { !it.isWatchOnly() && it.network == chain && it.profileId != ProfileManager.instance.getCurrentProfile().id }
            .mapNotNull { walletInfo ->
                Profile.findById(walletInfo.profileId)?.let { profile ->
                    ContactObject(profile.name, walletInfo.address ?: "", chain)
                }
            }

        // Only the list handed to the adapter is sorted by name. The contacts field stays in query
        // order, and its size alone decides the empty view below.
        mAdapter.setContacts(contacts.sortedWith(ContactNameComparator()))
        mAdapter.notifyDataSetChanged()

        llNoData.visibility = if (contacts.isNotEmpty()) View.GONE else View.VISIBLE
    }

    companion object {

        fun start(activity: Activity, requestCode: Int, chain: String) {
            val intent = Intent(activity, ContactActivity::class.java)
            intent.putExtra("chain", chain)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startFromFragment(fragment: Fragment, requestCode: Int, chain: String) {
            val intent = Intent(fragment.context, ContactActivity::class.java)
            intent.putExtra("chain", chain)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

}
