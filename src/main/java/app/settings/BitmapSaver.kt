/*
 * Inserts a JPEG row into the shared MediaStore, writes the bitmap into it, and returns the row's
 * content URI as a string, or null after deleting the row when there is nothing to write or any
 * step throws.
 */
package app.settings

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.util.UUID

/**
 * Utility helpers for saving bitmap assets into the device MediaStore.
 */
object BitmapSaver {
    /**
     * A null fileName falls back to a random UUID; a null bitmap yields null and leaves no row
     * behind.
     */
    fun saveBitmap(
        cr: ContentResolver,
        bitmap: Bitmap?,
        fileName: String?,
        fileDescription: String?,
    ): String? {
        val name = fileName ?: generateFileName()
        val imageValues =
            ContentValues().apply {
                put(MediaStore.Images.Media.TITLE, name)
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.DESCRIPTION, fileDescription ?: "")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // DATE_ADDED is in seconds while DATE_TAKEN below is in milliseconds; e.g.
                // 1,234,567 ms becomes 1,234 s.
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                }
            }

        // Declared outside the try so the catch can delete a row that insert already created.
        var uri: Uri? = null

        return try {
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues)

            if (bitmap != null) {
                // If insert returned null, the !! throws and the catch below returns null.
                val outputStream = cr.openOutputStream(uri!!)
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                } finally {
                    // Closing in finally releases the stream even when compress throws.
                    outputStream!!.close()
                }
            } else {
                // Without a bitmap the empty row is removed and uri cleared, so the result is
                // null.
                cr.delete(uri!!, null, null)
                uri = null
            }

            uri?.toString()
        } catch (e: Exception) {
            // On any exception, remove the row created by insert, if there is one.
            uri?.let {
                cr.delete(it, null, null)
            }
            null
        }
    }

    private fun generateFileName(): String {
        return UUID.randomUUID().toString()
    }
}
