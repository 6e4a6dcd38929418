package time

import com.soywiz.klock.DateTime

/** The time as an order's date: whole seconds since 1970, as SwftOrder.beginDate keeps it. */
fun DateTime.toOrderDate(): Long = unixMillisLong / 1000
