package com.fenbefen.wallet.model.exchangerate

import serialization.FieldName
import io.realm.internal.Keep

@Keep
class ExchangeArrayResponse<T>(@FieldName("response_code") val code: Int, val message: String, val data: List<T>)
