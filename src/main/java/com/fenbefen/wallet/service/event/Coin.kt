/*
 * Gson-parsed coin record, with the JSON key fullname filling fullName.
 */
package com.fenbefen.wallet.service.event

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class Coin(
   val id: String,
   val name: String,
   val symbol: String,
   @SerializedName("fullname") val fullName: String,
)
