/*
 * Holds three BigInteger fee levels in a value object whose equality, hash and text all cover
 * every level. When only standard is given, fast and safeLow take the same value.
 */
package app.chain4

import java.math.BigInteger

class FeeData(
    val standard: BigInteger,
    val fast: BigInteger = standard,
    val safeLow: BigInteger = standard
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FeeData) {
            return false
        }
        if (standard != other.standard) {
            return false
        }
        if (fast != other.fast) {
            return false
        }
        if (safeLow != other.safeLow) {
            return false
        }
        return true
    }

    /**
     * Combines the three hashes with the usual multiply-by-31 scheme, so objects that are equal
     * under equals always hash alike.
     */
    override fun hashCode(): Int {
        var result = standard.hashCode()
        result = 31 * result + fast.hashCode()
        result = 31 * result + safeLow.hashCode()
        return result
    }

    override fun toString(): String {
        return "FeeData(standard=$standard, fast=$fast, safeLow=$safeLow)"
    }
}
