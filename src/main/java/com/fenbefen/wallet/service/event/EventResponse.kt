/*
 * Gson-parsed page of events, with the JSON key total_page filling totalPage.
 */
package com.fenbefen.wallet.service.event

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class EventResponse(
   val status: Int,
   val message: String,
   val data: ArrayList<Event>,
   @SerializedName("total_page") val totalPage: Int,
)
