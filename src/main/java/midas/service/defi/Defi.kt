/*
 * Serializable record of an entry's identity, chain, publish time, tags, tvl and user counts.
 */
package midas.service.defi

import java.math.BigDecimal
import kotlinx.serialization.Serializable
import unnamed.BigDecimalSerializer

/**
 * tvl uses BigDecimalSerializer because kotlinx.serialization has no built-in BigDecimal support;
 * site may be omitted when decoding.
 */
@Serializable
data class Defi(
    val id: String,
    val name: String,
    val logo: String,
    val chain: String,
    val publishAt: Long,
    val tags: List<Tag>,
    val site: String = "",
    @Serializable(with = BigDecimalSerializer::class)
    val tvl: BigDecimal,
    val totalUser: Long,
    val dailyActiveUser: Long
)
