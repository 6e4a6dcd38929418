/*
 * Holds one freeze record decoded from JSON, its lock expiry and frozen balance, plus a resource
 * type that equality ignores.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 质押
 */
@Serializable
class FrozenAsset(
    @SerialName("expire_time") val expireTime: Long = 0L, // 质押锁定到期时间
    @SerialName("frozen_balance") val frozenBalance: Long = 0L,
) {
    enum class FrozenType { BANDWIDTH, ENERGY }

    /**
     * Mutable and set apart from the constructor; defaults to BANDWIDTH.
     */
    var type: FrozenType = FrozenType.BANDWIDTH

    /**
     * Only expireTime and frozenBalance are compared, so BANDWIDTH and ENERGY records with equal
     * values are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrozenAsset) return false

        if (expireTime != other.expireTime) return false
        if (frozenBalance != other.frozenBalance) return false

        return true
    }

    override fun hashCode(): Int {
        var result = expireTime.hashCode()
        result = 31 * result + frozenBalance.hashCode()
        return result
    }

    override fun toString(): String {
        return "FrozenAsset(expireTime=$expireTime, frozenBalance=$frozenBalance)"
    }

}
