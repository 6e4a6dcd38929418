/*
 * Wraps a response_code, a message and one data item of type T.
 */
package com.fenbefen.wallet.model.exchangerate

import com.google.gson.annotations.SerializedName
import io.realm.internal.Keep

@Keep
class ExchangeResponse<T>(@SerializedName("response_code") val code: Int, val message: String, val data: T)
