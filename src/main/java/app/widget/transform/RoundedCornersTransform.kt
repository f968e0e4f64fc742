/*
 * Paints the whole bitmap through a shader as a round rectangle onto a new ARGB_8888 bitmap of the
 * same size, leaving the cut-off corners transparent.
 */
package app.widget.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation: rounds the image's corners with radius (px).
 */
class RoundedCornersTransform(private val radius: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(result).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
            radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle()
        return result
    }

    /**
     * The radius is part of the cache key, so each radius is cached apart.
     */
    override fun key(): String = "rounded_corners_$radius"
}
