/*
 * Keeps gatekeeper flags per app id; each set replaces an app's whole map and each read copies it
 * to a new list.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {

    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    /**
     * Null means nothing was set for appId.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        return gateKeepersByApp[appId]?.let { all ->
            val gks = ArrayList<GateKeeper>(all.size)
            all.forEach {
                gks.add(it.value)
            }
            return gks
        }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val newAll = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach {
            // A repeated name keeps the last entry.
            newAll[it.name] = it
        }
        gateKeepersByApp[appId] = newAll
    }
}
