/*
 * Exposes a Realm query as LiveData holding the current results and the change set that produced
 * them, ready for AdapterChangesApplier. The query runs on the UI Realm only while observers are
 * active, and the listener is detached when they leave.
 */
package app.realm

import androidx.lifecycle.LiveData
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.InitialChangeSet

class RealmLiveData<T : RealmModel>(private val query: (Realm) -> RealmQuery<T>, private val async: Boolean = true) : LiveData<RealmChanges<T>>() {

    private lateinit var realmResults: RealmResults<T>

    private val changeListener = OrderedRealmCollectionChangeListener<RealmResults<T>> { realmResults, changeSet ->
        onRealmChange(realmResults, changeSet)
    }

    // Every change set is published directly, so quick successive ones are not merged away.
    private fun onRealmChange(realmResults: RealmResults<T>, changeSet: OrderedCollectionChangeSet) {
        value = RealmChanges(realmResults, changeSet)
    }

    override fun onActive() {
        val realm = UiRealmProvider.getUiRealm()
        val query = query.invoke(realm)

        // Async results start empty and the listener later delivers the first change set; sync
        // results are complete at once, so they are published immediately below.
        realmResults = if (async) query.findAllAsync() else query.findAll()
        realmResults.addChangeListener(changeListener)

        if (!async) {
            value = RealmChanges(realmResults, InitialChangeSet())
        }
    }

    override fun onInactive() {
        if (realmResults.isValid) {
            realmResults.removeChangeListener(changeListener)
        }
    }

}
