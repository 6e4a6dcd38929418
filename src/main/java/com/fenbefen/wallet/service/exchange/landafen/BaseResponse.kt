/*
 * Gson-mapped response envelope that pairs a success flag, kept as a string, with a nullable list
 * of items.
 */
package com.fenbefen.wallet.service.exchange.landafen

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

@Keep
data class BaseResponse<T>(@field:SerializedName("success") val success: String,
    @field:SerializedName("data") val data: List<T>?)
