/*
 * Describes a token on a chain, with its metadata, market figures and a raw integer balance that
 * is not serialized. Derived getters turn the identifiers into a display code and scale the
 * balance by the token's decimals into a readable amount.
 */
package midas.base.model

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import midas.math.bigDecimalZero
import midas.math.bigIntegerZero
import midas.math.fromBigInteger
import midas.math.movePointByPowerOfTen

@Serializable
data class Token(
    @SerialName("code") private val _code: String = "",
    @SerialName("contract_address") var tokenId: String = "",
    var chainCode: String = "",
    var name: String = "",
    var symbol: String = "",
    var description: String = "",
    var logo: String = "",
    val decimals: Int = 0,
    var type: String = "",
    var isNft: Boolean = false,
    val hash: Long = 0,
    val lastUpdate: Long = com.soywiz.klock.DateTime.nowUnixLong(),
) {
    var price: Double = 0.0

    var dailyChange: Double = 0.0

    val isDefaultCode: Boolean
        get() = chainCode == displayCode

    @Transient
    var balance: BigInteger = bigIntegerZero()

    /**
     * A non-empty stored code wins; otherwise a tokenId of "", "N/A" or the chain code gives the
     * bare chain code, so chainCode "ETH" with tokenId "0xAB" yields "ETH@0xab".
     */
    val displayCode: String
        get() = if (_code.isNotEmpty())
            _code
        else if (listOf("", "N/A", chainCode).contains(tokenId)) {
            chainCode
        } else "${chainCode}@${tokenId.lowercase(Locale.getDefault())}"

    /**
     * A zero balance returns zero at once; any other balance is shifted by -decimals powers of
     * ten, then trailing zeros are stripped.
     */
    val amount: BigDecimal
        get() = if (balance == bigIntegerZero()) bigDecimalZero() else
            (balance.fromBigInteger()
                .movePointByPowerOfTen(-decimals)).stripTrailingZeros()
}
