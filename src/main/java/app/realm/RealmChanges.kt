/*
 * Pairs a query's live results with the change set that last updated them.
 */
package app.realm

import io.realm.OrderedCollectionChangeSet
import io.realm.RealmModel
import io.realm.RealmResults

class RealmChanges<T : RealmModel>(val realmResults: RealmResults<T>, val changeSet: OrderedCollectionChangeSet)
