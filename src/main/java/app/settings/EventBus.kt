package app.settings

import app.settings.EventBus

fun Any.registerEventBus() {
    val bus = EventBus.getDefault()
    // Checked first, so calling this twice registers only once.
    if (!bus.j(this)) {
        bus.p(this)
    }
}

fun Any.unregisterEventBus() {
    val bus = EventBus.getDefault()
    // Only removes a subscriber that the same check reports as present, so repeated calls do
    // nothing.
    if (bus.j(this)) {
        bus.r(this)
    }
}
