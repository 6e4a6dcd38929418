/*
 * Lazily opens the default Realm once and gives the same instance to every caller on the main
 * thread; a call from any other thread throws IllegalStateException.
 */
package app.realm

import app.extensions.isMainThread
import io.realm.Realm

object UiRealmProvider {

    private var realm: Realm? = null

    fun getUiRealm():Realm {
        if (!isMainThread()) throw IllegalStateException("Only call this method on the UI thread.")

        var tmp = realm
        if (tmp == null) {
            synchronized(this) {
                tmp = realm
                if (tmp == null) {
                    val realm = Realm.getDefaultInstance()
                    this.realm = realm
                    tmp = realm
                }
            }
        }
        return (tmp as Realm)
    }
}
