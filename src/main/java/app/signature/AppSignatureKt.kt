package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Gets the package signature SHA1 hash.
 *
 * 获取集打包签名 SHA1 散列值。
 *
 * @param ctx The Context.
 * @return The string.
 */
fun signatureDigests(ctx: Context): String {
    try {
        val signatures = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
        val digests = java.lang.StringBuilder()
        var digest = MessageDigest.getInstance("SHA1")
        for (signature in signatures) {
            // digest() below resets the instance, so each signature is hashed on its own.
            digest.update(signature.toByteArray())
            // With the DEFAULT flag, each encoded entry ends with a line break before the colon.
            digests.append(Base64.encodeToString(digest.digest(), Base64.DEFAULT)).append(':')
        }
        // Drops the trailing colon separator.
        if (digests.isNotEmpty()) digests.setLength(digests.length - 1)
        return digests.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        // falls through to the empty result
    } catch (e: NoSuchAlgorithmException){
        // falls through to the empty result
    }

    // Reached when the package is not found or SHA1 is unavailable.
    return ""
}
