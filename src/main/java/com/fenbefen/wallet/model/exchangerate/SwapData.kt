/*
 * Groups one swap's exchange, its from_token and to_token details, and the TotleData transactions
 * that carry it out.
 */
package com.fenbefen.wallet.model.exchangerate

import com.google.gson.annotations.SerializedName
import com.fenbefen.wallet.service.exchange.totle.TotleData
import io.realm.internal.Keep

@Keep
class SwapData(val exchange: Exchange, @SerializedName("from_token") val tokenFrom: SwapDetail, @SerializedName("to_token") val tokenTo: SwapDetail, val transactions: List<TotleData.Transaction>)
