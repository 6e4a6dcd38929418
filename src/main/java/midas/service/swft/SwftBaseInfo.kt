/*
 * Holds the four decimal figures of a SWFT swap quote, each read and written as a BigDecimal
 * through a custom serializer.
 */
package midas.service.swft

import java.math.BigDecimal

import kotlinx.serialization.Serializable

import unnamed.BigDecimalSerializer

/**
 * Deposit limits, rate and network fee of a SWFT swap.
 */
@Serializable
data class SwftBaseInfo(
	@Serializable(with = BigDecimalSerializer::class) val depositMax: BigDecimal,
	@Serializable(with = BigDecimalSerializer::class) val depositMin: BigDecimal,
	@Serializable(with = BigDecimalSerializer::class) val instantRate: BigDecimal,
	@Serializable(with = BigDecimalSerializer::class) val receiveCoinFee: BigDecimal,
) {
	/**
	 * The printed text shows instantRate under the label rate and receiveCoinFee under networkFee;
	 * the other two fields keep their own names.
	 */
	override fun toString(): String {
		return "SwftBaseInfo(depositMax=$depositMax, depositMin=$depositMin, rate=$instantRate, networkFee=$receiveCoinFee)"
	}
}
