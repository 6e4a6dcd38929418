/*
 * Converts BigIntegers to hex text from their two's-complement bytes, and back from unsigned byte
 * arrays.
 */
package midas.math

import hex.HexEncoder
import java.math.BigInteger

/**
 * toByteArray is two's complement, so 255 yields bytes 00 FF and the encoded text keeps that
 * leading zero byte.
 */
fun BigInteger.toHexString(): String = toByteArray().let {
    HexEncoder.padToEvenLength(HexEncoder.encode(it))
}

fun BigInteger.toPrefixedHexString(): String = "0x" + toHexString()

/**
 * 将字节数组视为无符号大整数并解码为
 * 一个 [BigInteger] 实例。
 */
fun ByteArray.fromUnsignedBytes(): BigInteger =
  BigInteger(if (isEmpty() || get(0) < 0) {
      // A zero byte is prepended when the first byte is negative, so [FF] reads as 255 rather than
      // -1. An empty array becomes [00], which is zero.
      ByteArray(size + 1).also { bytes ->
          System.arraycopy(this, 0, bytes, 1, size)
      }
  } else this)
