package app.base.barcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import java.util.Hashtable

/** Draws codes (QR, CODE_128, ...) encoded by ZXing into black-on-white bitmaps. */
class BarcodeEncoder {

    /** Encodes [contents] as [format] at [width] x [height] pixels (the code may ask for more). */
    @Throws(WriterException::class)
    fun encode(contents: String, format: BarcodeFormat, width: Int, height: Int, hints: Hashtable<EncodeHintType, Any>?): Bitmap {
        val matrix = MultiFormatWriter().encode(contents, format, width, height, hints)
        return createBitmap(matrix)
    }

    fun createBitmap(matrix: BitMatrix): Bitmap {
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }
}
