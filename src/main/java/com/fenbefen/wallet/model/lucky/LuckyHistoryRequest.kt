package com.fenbefen.wallet.model.lucky

import serialization.FieldName
import androidx.annotation.Keep
import config.DateFormats
import app.settings.DateUtils
import java.math.BigDecimal

@Keep
class LuckyHistoryRequest(var txHash: String, var amount: Int, var chain: String, var price: BigDecimal, var status: String, @FieldName("created_at") private var _createAt: Long?) {

    /**
     * Null when created_at was absent, otherwise the timestamp formatted with the app's date-time
     * format.
     */
    val createAt: String?
        get() {
            return _createAt?.let { DateUtils.formatTimestamp(it, DateFormats.instance.dateTimeFormat) }
        }

}
