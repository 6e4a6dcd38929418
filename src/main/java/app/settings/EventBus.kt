/*
 * Register and unregister on the default greenrobot EventBus, with isRegistered checks making
 * repeated calls harmless.
 */
package app.settings

import org.greenrobot.eventbus.EventBus

fun Any.registerEventBus() {
    val bus = EventBus.getDefault()
    if (!bus.isRegistered(this)) {
        bus.register(this)
    }
}

fun Any.unregisterEventBus() {
    val bus = EventBus.getDefault()
    if (bus.isRegistered(this)) {
        bus.unregister(this)
    }
}
