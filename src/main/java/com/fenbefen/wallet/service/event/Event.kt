/*
 * Gson-parsed event that ties coins and categories together; scheduledAt is a Long, while
 * createdAt stays a String.
 */
package com.fenbefen.wallet.service.event

import androidx.annotation.Keep

@Keep
data class Event(
   val id: Int,
   val oid: Int,
   val coins: ArrayList<Coin>,
   val scheduledAt: Long,
   val title: String,
   val categories: ArrayList<Category>,
   val status: Int,
   val proofUrl: String,
   val sourceUrl: String,
   val createdAt: String,
)
