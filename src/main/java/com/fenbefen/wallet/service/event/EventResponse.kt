package com.fenbefen.wallet.service.event

import a9.c_2

import androidx.annotation.Keep

/**
 * Kept so shrinking leaves this class and its properties unrenamed.
 */
@Keep
data class EventResponse(
   val status: Int,
   val message: String,
   val data: ArrayList<Event>,
   @c_2("total_page") val totalPage: Int,
)
