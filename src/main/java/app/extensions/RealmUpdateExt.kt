/*
 * Applies block to a Realm object through updateObject.
 */
package app.extensions

import io.realm.RealmObject

fun <E : RealmObject> E.update(block: E.() -> Unit) = updateObject(block)
