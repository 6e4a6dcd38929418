/*
 * Extension functions that copy or join one sequential byte channel into another by delegating to
 * internal implementations.
 */
package io.ktor.utils.io

import io.ktor.utils.io.internal.copyToSequentialImpl
import io.ktor.utils.io.internal.joinToImpl

private const val EXPECTED_CAPACITY: Long = 4088

public suspend fun ByteChannelSequentialBase.copyTo(
    dst: ByteChannelSequentialBase,
    limit: Long = Long.MAX_VALUE
): Long {
    // With the default limit of Long.MAX_VALUE, the copy has no practical cap.
    return copyToSequentialImpl(dst, limit)
}

public suspend fun ByteChannelSequentialBase.joinTo(dst: ByteChannelSequentialBase, closeOnEnd: Boolean) {
    joinToImpl(dst, closeOnEnd)
}
