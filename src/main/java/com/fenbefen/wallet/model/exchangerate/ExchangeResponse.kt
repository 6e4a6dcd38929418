package com.fenbefen.wallet.model.exchangerate

import serialization.FieldName
import io.realm.internal.Keep

@Keep
class ExchangeResponse<T>(@FieldName("response_code") val code: Int, val message: String, val data: T)
