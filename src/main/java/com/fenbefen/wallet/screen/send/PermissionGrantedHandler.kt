/*
 * When the permission is granted, opens the add-contact screen prefilled with the given contact,
 * then runs the callback right after starting that screen, not after it closes.
 */
package com.fenbefen.wallet.screen.send

import android.content.Intent
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.fenbefen.wallet.model.ContactObject
import com.fenbefen.wallet.screen.contact.AddContactActivity

class PermissionGrantedHandler(
    private val activity: SendTokenActivity,
    private val contact: ContactObject,
    private val callback: Function0<Unit>
) : Function1<PermissionGrantedResponse, Unit> {
    override fun invoke(p1: PermissionGrantedResponse) {
        val intent = Intent(activity, AddContactActivity::class.java)
        // The extra is keyed by the ContactObject class name, so the receiving screen has to read
        // it under that same key.
        intent.putExtra(ContactObject::class.java.name, contact)
        activity.startActivity(intent)
        callback.invoke()
    }
}
