/*
 * Holds an account's bandwidth and energy limits and usage as decoded from JSON, with each missing
 * key defaulting to 0. It derives what remains of each resource by subtracting used from limit.
 * Equality, hashing and the text form cover all six fields.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AccountResourceDetail(
    @SerialName("free_bandwidth_limit") private val freeBandwidthLimit: Long = 0,
    @SerialName("free_bandwidth_used") private val freeBandwidthUsed: Long = 0,
    @SerialName("bandwidth_limit") private val bandwidthLimit: Long = 0,
    @SerialName("bandwidth_used") private val bandwidthUsed: Long = 0,
    @SerialName("energy_limit") private val energyLimit: Long = 0,
    @SerialName("energy_used") private val energyUsed: Long = 0
) {

    /**
     * Adds the paid and free parts on each side: limits 5000 and 600 with usage 1000 and 100 give
     * 5600 - 1100 = 4500. Nothing clamps the result, so usage above the limits yields a negative
     * number.
     */
    fun getAvailableBandwidth(): Long {
        return (bandwidthLimit + freeBandwidthLimit) - (bandwidthUsed + freeBandwidthUsed)
    }

    /**
     * Uses the same subtraction for energy alone: a limit of 2000 with 2500 used returns -500.
     */
    fun getAvailableEnergy(): Long {
        return energyLimit - energyUsed
    }

    /**
     * Stops at the first of the six fields that differs; the same reference counts as equal
     * without any checks.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other !is AccountResourceDetail) {
                return false
            }
            val accountResourceDetail = other
            if (freeBandwidthLimit != accountResourceDetail.freeBandwidthLimit) {
                return false
            }
            if (freeBandwidthUsed != accountResourceDetail.freeBandwidthUsed) {
                return false
            }
            if (bandwidthLimit != accountResourceDetail.bandwidthLimit) {
                return false
            }
            if (bandwidthUsed != accountResourceDetail.bandwidthUsed) {
                return false
            }
            if (energyLimit != accountResourceDetail.energyLimit) {
                return false
            }
            if (energyUsed != accountResourceDetail.energyUsed) {
                return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        return (((((((((freeBandwidthLimit.hashCode() * 31) + freeBandwidthUsed.hashCode()) * 31) + bandwidthLimit.hashCode()) * 31) + bandwidthUsed.hashCode()) * 31) + energyLimit.hashCode()) * 31) + energyUsed.hashCode()
    }

    override fun toString(): String {
        // Labels each value with its JSON key name.
        return "AccountResourceDetail(free_bandwidth_limit=" + this.freeBandwidthLimit + ", free_bandwidth_used=" + this.freeBandwidthUsed + ", bandwidth_limit=" + this.bandwidthLimit + ", bandwidth_used=" + this.bandwidthUsed + ", energy_limit=" + this.energyLimit + ", energy_used=" + this.energyUsed + ")"
    }
}
