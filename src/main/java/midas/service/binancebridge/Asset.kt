/*
 * Serializable record of an asset with display fields and amount bounds; the BigDecimal limits use
 * a custom serializer, and bscGasExchangeEnabled is the only mutable field.
 */
package midas.service.binancebridge

import java.math.BigDecimal

import kotlinx.serialization.Serializable

import unnamed.BigDecimalSerializer

@Serializable
data class Asset(
    val name: String,
    val symbol: String,
    val icon: String,
    @Serializable(with = BigDecimalSerializer::class)
    val minAmount: BigDecimal,
    @Serializable(with = BigDecimalSerializer::class)
    val maxAmount: BigDecimal,
    var bscGasExchangeEnabled: Boolean
)
