/*
 * Orders contacts by name with compareValues, for the contact list sort.
 */
package com.fenbefen.wallet.screen.contact

import com.fenbefen.wallet.model.ContactObject

class ContactNameComparator : Comparator<ContactObject> {

    override fun compare(o1: ContactObject, o2: ContactObject) = compareValues(o1.name, o2.name)
}
