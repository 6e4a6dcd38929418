/*
 * Holds one history entry with hash, amount, chain, price and status. It turns the optional
 * created_at timestamp into text using the app's date-time format.
 */
package com.fenbefen.wallet.model.lucky

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep
import app.config.DateFormats
import app.settings.DateUtils
import java.math.BigDecimal

@Keep
class LuckyHistoryRequest(var txHash: String, var amount: Int, var chain: String, var price: BigDecimal, var status: String, @SerializedName("created_at") private var _createAt: Long?) {

    /**
     * This is null when created_at is missing; otherwise DateUtils formats the raw long each time
     * the property is read.
     */
    val createAt: String?
        get() {
            return _createAt?.let { DateUtils.formatTimestamp(it, DateFormats.instance.dateTimeFormat) }
        }

}
