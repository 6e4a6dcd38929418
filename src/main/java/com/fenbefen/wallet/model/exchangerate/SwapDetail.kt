/*
 * Pairs a token address with an amount kept as a string.
 */
package com.fenbefen.wallet.model.exchangerate

import io.realm.internal.Keep

@Keep
class SwapDetail(val address: String, val amount: String)
