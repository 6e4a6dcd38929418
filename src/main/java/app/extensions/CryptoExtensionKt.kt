package app.extensions

import app.fio.AesCipher
import app.fio.Sha256Hasher
import hex.HexEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Derives the cipher from the first 32 characters of the password digest:
 * the last 16 of them as key, the first 16 as IV.
 */
fun AesCipher.Companion.deriveKeyIv(password: String): AesCipher {
  val digest = Sha256Hasher.sha256Hex(password)

  val keyIv = digest.take(32)
  val key = keyIv.takeLast(16)

  val ivBytes = keyIv.take(16).toByteArray()
  val keyBytes = key.toByteArray()

  return AesCipher(keyBytes, ivBytes)
}

/**
 * Calculate a Hash-based Message Authentication Code (HMAC) using the given
 * digest algorithm and provided secret key.
 */
fun String.hmacHex(type: HashAlgorithm = HashAlgorithm.SHA256, secretKey: String): String {
  return try {
    val algoName = "Hmac${type.name}"
    val mac = Mac.getInstance(algoName)
    val keyBytes = secretKey.toByteArray(charset("UTF-8"))

    mac.init(SecretKeySpec(keyBytes, algoName))
    HexEncoder.encode(mac.doFinal(toByteArray(charset("UTF-8"))))
  } catch (ex: Exception) {
    ex.printStackTrace()
    ""
  }
}

fun String.md5Hex(): String {
  try {
    val md = MessageDigest.getInstance("MD5")
    md.update(toByteArray(charset("UTF-8")))
    return HexEncoder.encode(md.digest())
  } catch (e: Exception) {
    return ""
  }
}
