/*
 * Holds an exchange's symbols, name and url, nested inside SwapData.
 */
package com.fenbefen.wallet.model.exchangerate

import io.realm.internal.Keep

@Keep
class Exchange(
    val symbols: String,
    val name: String,
    val url: String
)
