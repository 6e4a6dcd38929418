/*
 * Splits orders into open and history groups; any id other than 1 gives OPENED.
 */
package com.fenbefen.wallet.model.vinex

enum class OrderStatus constructor(val id: Int, val value: String) {
    OPENED(0, "OPENED"), HISTORY(1, "CANCELED,FINISHED");

    companion object {
        fun fromId(id: Int) = if (id == HISTORY.id) HISTORY else OPENED
    }
}
