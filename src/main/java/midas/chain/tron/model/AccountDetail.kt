/*
 * Holds one account's decoded JSON state as a kotlinx.serialization model: balance, allowance,
 * frozen amounts, stake and vote, plus resource usage set afterwards. The constructor defaults let
 * any missing key decode to zero or null. Callers read the fields through getters, some of which
 * derive values: the summed frozen balance, the stake total and a shifted withdraw time. After
 * decoding, callers may overwrite allowance, frozen assets, vote, resource and chain code through
 * setters. Equality, hashing and the text form cover only the ten constructor fields, so resource
 * and chainCode never affect them.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AccountDetail(
    @SerialName("address") private val address: String? = null,
    @SerialName("balance") private val balance: Long = 0,
    @SerialName("allowance") private var allowance: Long = 0,
    @SerialName("create_time") private val createTime: Long = 0,
    @SerialName("frozen_for_bandwidth") private var frozenForBandwidth: FrozenAsset? = null,
    @SerialName("frozen_for_energy") private var frozenForEnergy: FrozenAsset? = null,
    @SerialName("latest_withdraw_time") private val latestWithdrawTime: Long = 0,
    @SerialName("stake") private val stake: Stake? = null,
    @SerialName("witness_stake") private val witnessStake: Stake? = null,
    @SerialName("vote") private var vote: Vote? = null
) {

    /**
     * Declared in the body, so it stays null until a "resource" key is decoded or setResource is
     * called; equals, hashCode and toString ignore it.
     */
    @SerialName("resource")
    private var resource: AccountResourceDetail? = null

    /**
     * Starts as "MCASH" unless the input carries a chainCode key or setChainCode replaces it; like
     * resource, it takes no part in equality.
     */
    @SerialName("chainCode")
    private var chainCode: String = "MCASH"

    fun getAddress(): String? {
        return address
    }

    fun getAllowance(): Long {
        return allowance
    }

    fun getBalance(): Long {
        return balance
    }

    /**
     * A missing frozen asset counts as zero, e.g. bandwidth 500 and energy null give 500, and both
     * null give 0.
     */
    fun getTotalFrozen(): Long {
        var amt: Long = 0
        amt += frozenForBandwidth?.frozenBalance ?: 0L
        amt += frozenForEnergy?.frozenBalance ?: 0L
        return amt
    }

    fun getFrozenForBandwidth(): FrozenAsset? {
        return frozenForBandwidth
    }

    fun getFrozenForEnergy(): FrozenAsset? {
        return frozenForEnergy
    }

    // Latest withdraw time plus one day in milliseconds
    fun getLatestWithdrawTime(): Long {
        // With the default latestWithdrawTime of 0 this returns 86400000, never 0; equals and
        // toString use the raw stored value.
        return latestWithdrawTime + 86400000L
    }

    fun getResource(): AccountResourceDetail? {
        return resource
    }

    /**
     * Reads the same field as getAllowance, so a setAllowance call shows through both.
     */
    fun getAllowanceAmount(): Long {
        return allowance
    }

    fun getStake(): Stake? {
        return stake
    }

    /**
     * A null stake counts as 0, and witnessStake is not added in.
     */
    fun getStakeTotal(): Long {
        return stake?.stakeAmount ?: 0L
    }

    fun getVote(): Vote? {
        return vote
    }

    fun getWitnessStake(): Stake? {
        return witnessStake
    }

    fun setAllowance(value: Long) {
        allowance = value
    }

    fun setChainCode(str: String) {
        chainCode = str
    }

    fun setFrozenForBandwidth(frozenAsset: FrozenAsset?) {
        frozenForBandwidth = frozenAsset
    }

    fun setFrozenForEnergy(frozenAsset: FrozenAsset?) {
        frozenForEnergy = frozenAsset
    }

    fun setResource(accountResourceDetail: AccountResourceDetail?) {
        resource = accountResourceDetail
    }

    fun setVote(newVote: Vote?) {
        vote = newVote
    }

    /**
     * Returns false at the first of the ten constructor fields that differs, and an identical
     * reference skips the checks; two instances that differ only in resource or chainCode compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other !is AccountDetail) {
                return false
            }
            val accountDetail = other
            if (address != accountDetail.address) {
                return false
            }
            if (balance != accountDetail.balance) {
                return false
            }
            if (allowance != accountDetail.allowance) {
                return false
            }
            if (createTime != accountDetail.createTime) {
                return false
            }
            if (frozenForBandwidth != accountDetail.frozenForBandwidth) {
                return false
            }
            if (frozenForEnergy != accountDetail.frozenForEnergy) {
                return false
            }
            if (latestWithdrawTime != accountDetail.latestWithdrawTime) {
                return false
            }
            if (stake != accountDetail.stake) {
                return false
            }
            if (witnessStake != accountDetail.witnessStake) {
                return false
            }
            if (vote != accountDetail.vote) {
                return false
            }
        }
        return true
    }

    /**
     * Mixes the same ten fields as equals with the factor 31, null parts counting as 0, so equal
     * objects hash alike; allowance, frozen assets and vote are mutable, so setting them changes
     * the hash.
     */
    override fun hashCode(): Int {
        return ((((((((((((((((((address?.hashCode() ?: 0) * 31) + balance.hashCode()) * 31) + allowance.hashCode()) * 31) + createTime.hashCode()) * 31) + (frozenForBandwidth?.hashCode() ?: 0)) * 31) + (frozenForEnergy?.hashCode() ?: 0)) * 31) + latestWithdrawTime.hashCode()) * 31) + (stake?.hashCode() ?: 0)) * 31) + (witnessStake?.hashCode() ?: 0)) * 31) + (vote?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "AccountDetail(address=" + this.address + ", balance=" + this.balance + ", allowance=" + this.allowance + ", create_time=" + this.createTime + ", frozenBandwidth=" + this.frozenForBandwidth + ", frozenEnergy=" + this.frozenForEnergy + ", latestWithdraw=" + this.latestWithdrawTime + ", stake=" + this.stake + ", witnessStake=" + this.witnessStake + ", vote=" + this.vote + ")"
    }
}
