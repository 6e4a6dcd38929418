/*
 * Wraps a response_code, a message and a list of data items.
 */
package com.fenbefen.wallet.model.exchangerate

import com.google.gson.annotations.SerializedName
import io.realm.internal.Keep

@Keep
class ExchangeArrayResponse<T>(@SerializedName("response_code") val code: Int, val message: String, val data: List<T>)
