// Stand-in for androidmads' QRGEncoder (QR code generator library): that library is not served
// here. Text ("TEXT_TYPE") is encoded by ZXing's QRCodeWriter into a square black-and-white bitmap.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class QRGEncoder(
    private val data: String,
    @Suppress("UNUSED_PARAMETER") bundle: Bundle?, // used only by content types other than text
    private val type: String,
    private val dimension: Int
) {

    /** Throws WriterException when ZXing cannot encode the data. */
    fun encodeAsBitmap(): Bitmap {
        // Only text content is encoded here, and any other type throws IllegalArgumentException,
        // unlike the library, which also encodes email, phone, SMS, contact and location content.
        require(type == TEXT_TYPE) { "Unsupported QR content type $type" }
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    companion object {
        private const val TEXT_TYPE = "TEXT_TYPE"
    }
}
