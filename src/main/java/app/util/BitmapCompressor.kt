/*
 * Encodes a bitmap as JPEG, lowering the quality first and then shrinking the size, until the
 * bytes fit the limit. It returns the last attempt even if that never fits.
 */
package app.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * JPEG bytes of a bitmap below a size limit (WeChat share thumbData: 32k / 128k).
 */
object BitmapCompressor {

    @JvmStatic
    fun compressBelow128k(bitmap: Bitmap?, needRecycle: Boolean): ByteArray =
        compressBelow(bitmap, 128 * 1024, needRecycle)

    @JvmStatic
    fun compressBelow32k(bitmap: Bitmap?, needRecycle: Boolean): ByteArray =
        compressBelow(bitmap, 32 * 1024, needRecycle)

    private fun compressBelow(bitmap: Bitmap?, limit: Int, needRecycle: Boolean): ByteArray {
        // A null bitmap gives an empty array.
        if (bitmap == null) return ByteArray(0)
        var current: Bitmap = bitmap
        var quality = 100
        var bytes = jpeg(current, quality)
        // lower the quality first, then halve the size
        while (bytes.size > limit) {
            // Quality steps down 100, 90, … 10. Only at 10 does the bitmap start halving, for
            // example 800x600 to 400x300, still at quality 10.
            if (quality > 10) {
                quality -= 10
            } else {
                val w = current.width / 2
                val h = current.height / 2
                // Stops once a side would reach 0 and returns bytes that may still exceed the
                // limit.
                if (w < 1 || h < 1) break
                val scaled = Bitmap.createScaledBitmap(current, w, h, true)
                // Scaled copies are recycled as they are replaced. The caller's bitmap is recycled
                // only when needRecycle is set.
                if (current !== bitmap) current.recycle()
                current = scaled
            }
            bytes = jpeg(current, quality)
        }
        if (current !== bitmap) current.recycle()
        if (needRecycle) bitmap.recycle()
        return bytes
    }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
