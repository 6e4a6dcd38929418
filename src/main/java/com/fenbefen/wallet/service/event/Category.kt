package com.fenbefen.wallet.service.event

import androidx.annotation.Keep

/**
 * A category of a calendar event, as the events API names it: its id and display name.
 */
@Keep
data class Category(
   val id: Int,
   val name: String,
)
