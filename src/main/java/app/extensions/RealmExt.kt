/*
 * Realm helpers of two kinds: some act on the Realm an object already belongs to, and the rest
 * open the default Realm with use, so it is closed once the call returns. Query results from those
 * are copied out with copyFromRealm so they stay readable after the close. Every write here runs
 * inside executeTransaction.
 */
package app.extensions

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery

// Extension helpers for Realm

fun <E : RealmObject> E.deleteFromRealmSafely() {
    // Unmanaged objects have no Realm and are skipped. This object's Realm instance is left open
    // for the caller.
    this.realm?.let { realm -> realm.executeTransaction { deleteFromRealm() } }
}

/**
 * A managed object gives a detached copy, and an unmanaged one is returned unchanged.
 */
fun <T : RealmObject> T.copyFromRealmOrSelf(): T {
    val realm = this.realm
    return if (realm != null) realm.copyFromRealm(this) ?: this else this
}

/**
 * The copy is needed because the managed results become invalid once use closes the instance.
 */
inline fun <T : RealmObject> findAllUnmanaged(block: (Realm) -> RealmQuery<T>): List<T> =
    Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(block(realm).findAll()) }


inline fun <T : RealmObject> findFirstUnmanaged(block: Realm.() -> RealmQuery<T>): T? =
    Realm.getDefaultInstance().use { realm ->
        realm.block().findFirst()?.let { realm.copyFromRealm(it) }
    }

/**
 * This needs a numeric "id" field. An empty table gives 1, and a highest id of 7 gives 8.
 */
fun <E : RealmModel> Realm.nextPrimaryKey(clazz: Class<E>): Int =
    1 + (where(clazz).max("id")?.toInt() ?: 0)

fun <E : RealmObject> E.saveObject() {
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(this) } }
}

fun executeInTransaction(block: Realm.() -> Unit) {
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction { block(it) } }
}

/**
 * An unmanaged object runs the block directly. A managed one runs it in a transaction on its own
 * Realm.
 */
fun <E : RealmObject> E.updateObject(block: E.() -> Unit) {
    val realm: Realm? = this.realm
    if (realm == null) {
        block()
    } else {
        realm.executeTransaction { block() }
    }
}
