/*
 * Wraps a no-argument callback as a permission-denied listener that ignores the response and just
 * runs the callback.
 */
package com.fenbefen.wallet.screen.send

import com.karumi.dexter.listener.PermissionDeniedResponse

class PermissionDeniedHandler(private val callback: Function0<Unit>) : Function1<PermissionDeniedResponse, Unit> {
    override fun invoke(p1: PermissionDeniedResponse) {
        callback.invoke()
    }
}
