package com.fenbefen.wallet.service.event

import a9.c_2

import androidx.annotation.Keep

/**
 * Kept so shrinking tools leave this class and its members in place.
 */
@Keep
data class Coin(
   val id: String,
   val name: String,
   val symbol: String,
   @c_2("fullname") val fullName: String,
)
