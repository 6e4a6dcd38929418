package midas.service.swft

/**
 * A SWFT answer whose resCode is not 800 (success).
 */
class SwftException(val code: Int) : Exception("SWFT request failed (code $code)")
