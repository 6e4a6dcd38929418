package midas.base.http

import pg.d_2

/**
 * Passed in by withJsonDefaults, so every parse in JsonHelpers shares these settings.
 */
internal val JsonSettings: d_2.() -> Unit = {
    e(true)
    b(true)
    d(true)
    f(true)
}
