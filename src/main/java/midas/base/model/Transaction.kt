/*
 * Models a transaction record for kotlinx.serialization, stored under the names id and date and
 * with a custom string form for status. Direction, token and rawAmount are mutable and start at
 * defaults. A decoded instance keeps those defaults until they are assigned.
 */
package midas.base.model

import java.math.BigInteger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import midas.math.getZero

/**
 * Equality, hashing and serialization cover only the constructor values; direction, token and
 * rawAmount are left out.
 */
@Serializable
data class Transaction(
    @SerialName("id") val txHash: String,
    val from: String,
    val to: String,
    val fee: String,
    @SerialName("date") val timeInSecond: Long,
    val memo: String,
    @Serializable(with = StatusSerializer::class) val status: TransactionStatus,
) {
    /**
     * Defaults to OUT unless the caller assigns a direction.
     */
    @Transient
    var direction: TransactionDirection = TransactionDirection.OUT

    /**
     * Reading token before it is assigned throws UninitializedPropertyAccessException. A decoded
     * Transaction starts without it.
     */
    @Transient
    lateinit var token: Token

    @Transient
    var rawAmount: BigInteger = getZero()

    // Status is written as the lower-case enum name and read back as the upper-case one
    private object StatusSerializer : KSerializer<TransactionStatus> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("status", PrimitiveKind.STRING)

        // Any casing decodes, so "Completed" gives COMPLETED. valueOf throws
        // IllegalArgumentException for any other name.
        override fun deserialize(decoder: Decoder): TransactionStatus =
            TransactionStatus.valueOf(decoder.decodeString().uppercase())

        override fun serialize(encoder: Encoder, value: TransactionStatus) {
            encoder.encodeString(value.name.lowercase())
        }
    }

    enum class TransactionDirection {
        IN, OUT, SMART_CONTRACT
    }

    enum class TransactionStatus {
        COMPLETED, PENDING, ERROR
    }
}
