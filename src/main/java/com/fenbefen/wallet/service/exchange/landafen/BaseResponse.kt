package com.fenbefen.wallet.service.exchange.landafen

import serialization.FieldName
import androidx.annotation.Keep

/**
 * data is nullable, so a missing list arrives as null, not as an empty list.
 */
@Keep
data class BaseResponse<T>(@field:FieldName("success") val quer: String,
    @field:FieldName("data") val data: List<T>?)
