package chart

/**
 * One plotted point of a price chart: the time in milliseconds and the value at that time.
 */
data class ChartPoint(val time: Long, val value: Float)
