package util.fee

import java.math.BigInteger

/**
 * The faster of two fee-rate estimates: the short-target rate, unless the node gave a lower (or
 * missing, i.e. non-positive) one, in which case the economy rate is kept so the faster choice
 * never costs less than the economy one.
 */
fun pickFee(economy: BigInteger, standard: BigInteger): BigInteger {
    return if (standard > economy) standard else economy
}
