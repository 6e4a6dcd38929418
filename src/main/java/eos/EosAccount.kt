/*
 * Holds one account's RAM, NET and CPU figures as integers, its self and total delegated CPU and
 * NET amounts as decimals, and an optional pending refund. From these it derives remaining
 * capacity, amounts delegated by others, and ratios. Only netTotal and cpuTotal can change after
 * construction, through their setters, so the NET and CPU results read whichever values were set
 * last. Equality and hashing cover all twelve constructor values.
 */
package eos

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import midas.math.exp
import midas.math.fromBigInteger

class EosAccount(
    private val account: String,
    private val ramTotal: BigInteger,
    private val ramUsage: BigInteger,
    private var netTotal: BigInteger,
    private val netUsage: BigInteger,
    private var cpuTotal: BigInteger,
    private val cpuUsage: BigInteger,
    private val delegateCpuSelf: BigDecimal,
    private val delegateCpuTotal: BigDecimal,
    private val delegateNetSelf: BigDecimal,
    private val delegateNetTotal: BigDecimal,
    private val refundRequest: EosRefundRequest?
) {

    /**
     * As a data class, two refund requests are equal only when both amounts and endAt match, and
     * EosAccount.equals relies on that.
     */
    data class EosRefundRequest(
        val netAmount: BigDecimal,
        val cpuAmount: BigDecimal,
        val endAt: Long
    )

    fun getRefundRequest(): EosRefundRequest? {
        return this.refundRequest
    }

    /**
     * BigInteger subtraction never overflows, and the result is negative when usage exceeds total.
     */
    fun cpuAvailable(): BigInteger {
        return (cpuTotal - cpuUsage)
    }

    fun cpuRatio(): BigDecimal {
        // The total goes through exp(4), then toBigInteger drops any remaining fraction, and the
        // result is divided as a double by cpuTotal and multiplied by 1000. cpuTotal must be
        // non-zero, because the Infinity or NaN from that division makes BigDecimal(String) throw
        // NumberFormatException.
        val cpuRatio = delegateCpuTotal.exp(4)
            .toBigInteger().toDouble() / cpuTotal.toDouble() * 1000
        // Going through the double's String form gives the BigDecimal its printed digits. The
        // value then goes through exp(-4), is rounded HALF_UP to four places, and has trailing
        // zeros stripped, so 0.5000 becomes 0.5.
        return BigDecimal(cpuRatio.toString()).exp(-4).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
    }

    fun getCpuTotal(): BigInteger {
        return cpuTotal
    }

    fun getCpuUsage(): BigInteger {
        return cpuUsage
    }

    fun delegatedCpu(): BigDecimal {
        // toBigInteger truncates each amount separately after exp(4), before the subtraction, and
        // the difference is negative when self exceeds total.
        return (delegateCpuTotal.exp(4)
                .toBigInteger() - delegateCpuSelf.exp(4).toBigInteger()).fromBigInteger()
            .exp(-4)
    }

    fun getDelegateCpuSelf(): BigDecimal {
        return delegateCpuSelf
    }

    fun getDelegateCpuTotal(): BigDecimal {
        return delegateCpuTotal
    }

    fun delegatedNet(): BigDecimal {
        return (delegateNetTotal.exp(4)
            .toBigInteger() - delegateNetSelf.exp(4).toBigInteger()).fromBigInteger()
            .exp(-4)
    }

    fun getDelegateNetSelf(): BigDecimal {
        return delegateNetSelf
    }

    fun getDelegateNetTotal(): BigDecimal {
        return delegateNetTotal
    }

    fun netAvailable(): BigInteger {
        return netTotal - netUsage
    }

    fun netRatio(): BigDecimal {
        // These are the same steps as cpuRatio, but with a factor of 1024 instead of 1000, and
        // netTotal must be non-zero.
        val netRatio = delegateNetTotal.exp(4)
            .toBigInteger().toDouble() / netTotal.toDouble() * 1024
        return BigDecimal(netRatio.toString()).exp(-4).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
    }

    fun getNetTotal(): BigInteger {
        return netTotal
    }

    fun getNetUsage(): BigInteger {
        return netUsage
    }

    fun getRamTotal(): BigInteger {
        return ramTotal
    }

    fun ramAvailable(): BigInteger {
        return ramTotal - ramUsage
    }

    /**
     * cpuTotal and netTotal feed equals and hashCode, so changing them on an instance used as a
     * HashMap key or held in a HashSet leaves it in the wrong bucket.
     */
    fun setCpuTotal(cpuTotal: BigInteger) {
        this.cpuTotal = cpuTotal
    }

    fun setNetTotal(netTotal: BigInteger) {
        this.netTotal = netTotal
    }

    /**
     * BigDecimal.equals also compares scale, so delegated amounts of 1.0 and 1.00 make two
     * accounts unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EosAccount) return false

        if (account != other.account) return false
        if (ramTotal != other.ramTotal) return false
        if (ramUsage != other.ramUsage) return false
        if (netTotal != other.netTotal) return false
        if (netUsage != other.netUsage) return false
        if (cpuTotal != other.cpuTotal) return false
        if (cpuUsage != other.cpuUsage) return false
        if (delegateCpuSelf != other.delegateCpuSelf) return false
        if (delegateCpuTotal != other.delegateCpuTotal) return false
        if (delegateNetSelf != other.delegateNetSelf) return false
        if (delegateNetTotal != other.delegateNetTotal) return false
        if (refundRequest != other.refundRequest) return false
        return true
    }

    /**
     * The same twelve values are folded in the same order with multiplier 31, keeping hashCode
     * consistent with equals, and a null refundRequest adds 0.
     */
    override fun hashCode(): Int {
        var hash = account.hashCode()
        hash = 31 * hash + ramTotal.hashCode()
        hash = 31 * hash + ramUsage.hashCode()
        hash = 31 * hash + netTotal.hashCode()
        hash = 31 * hash + netUsage.hashCode()
        hash = 31 * hash + cpuTotal.hashCode()
        hash = 31 * hash + cpuUsage.hashCode()
        hash = 31 * hash + delegateCpuSelf.hashCode()
        hash = 31 * hash + delegateCpuTotal.hashCode()
        hash = 31 * hash + delegateNetSelf.hashCode()
        hash = 31 * hash + delegateNetTotal.hashCode()
        hash = 31 * hash + (refundRequest?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        return "EosAccount(account=$account, ramTotal=$ramTotal, ramUsage=$ramUsage, netTotal=$netTotal, netUsage=$netUsage, cpuTotal=$cpuTotal, cpuUsage=$cpuUsage, delegateCpuSelf=$delegateCpuSelf, delegateCpuTotal=$delegateCpuTotal, delegateNetSelf=$delegateNetSelf, delegateNetTotal=$delegateNetTotal, refundRequest=$refundRequest)"
    }
}
