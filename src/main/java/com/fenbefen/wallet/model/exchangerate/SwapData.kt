package com.fenbefen.wallet.model.exchangerate

import serialization.FieldName
import com.fenbefen.wallet.service.exchange.totle.TotleData
import io.realm.internal.Keep

@Keep
class SwapData(val exchange: Exchange, @FieldName("from_token") val tokenFrom: SwapDetail, @FieldName("to_token") val tokenTo: SwapDetail, val transactions: List<TotleData.Transaction>)
