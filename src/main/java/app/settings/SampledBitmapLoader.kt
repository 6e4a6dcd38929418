package app.settings

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size
import java.io.FileNotFoundException

/**
 * Loads an image from a content URI scaled down by a power of two, so that it stays at least as
 * large as the requested size without holding the full picture in memory.
 */
object SampledBitmapLoader {
    fun loadBitmap(resolver: ContentResolver, uri: Uri, size: Size): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= size.width && bounds.outHeight / (sampleSize * 2) >= size.height) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw FileNotFoundException("Cannot decode an image from $uri")
    }
}
