package qrcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws text as a QR code (ZXing), black on white, for the receive, preview and payment screens.
 */
object QrCodeRenderer {
    private const val DEFAULT_SIZE_DP = 240

    /**
     * A square bitmap of the code, sizePx a side (by default 240 dp at the context's density).
     * A null context draws at 240 px.
     */
    @JvmOverloads
    fun generateQR(context: Context?, content: String, sizePx: Int = defaultSize(context)): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            val row = y * matrix.width
            for (x in 0 until matrix.width) {
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /** Shows the code of content in imageView; a null or empty content clears the image. */
    fun render(context: Context?, content: String?, imageView: ImageView?) {
        if (imageView == null) return
        if (content.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
            return
        }
        imageView.setImageBitmap(generateQR(context ?: imageView.context, content))
    }

    private fun defaultSize(context: Context?): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (DEFAULT_SIZE_DP * density).toInt()
    }
}
