/*
 * Decodes image bytes into an RGB_565 bitmap, then reads the EXIF orientation tag from the same
 * bytes and redraws the bitmap turned by 90, 180 or 270 degrees to match it. An IOException while
 * reading EXIF makes the whole call return null.
 */
package com.sybevex.android.extra

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.IOException

object ImageHandling {
    /**
     * Converts a [ByteArray] into [Bitmap] for display.
     * @param bytes the [ByteArray] to be converted.
     * @return the [Bitmap]
     */
    fun bytesToBitmap(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options()
        var bitmap = options.run {
            // RGB_565 stores two bytes per pixel and no alpha, which is half the memory of
            // ARGB_8888.
            inPreferredConfig = Bitmap.Config.RGB_565
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
        }
        try {
            // Rotate the image according to its EXIF orientation tag.
            val stream = ByteArrayInputStream(bytes)
            var rotate = 0
            val ei = ExifInterface(stream)
            // A missing orientation tag counts as normal, so rotate stays 0.
            val orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt()
                ?: ExifInterface.ORIENTATION_NORMAL
            // Normal, flipped and transposed orientations match no branch and leave rotate at 0,
            // so the redraw below then copies the bitmap unrotated.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }
            val matrix = Matrix()
            matrix.setRotate(
                    rotate.toFloat(),
                    bitmap.width.toFloat() / 2,
                    bitmap.height.toFloat() / 2
            )
            // The source size comes from options.outWidth and outHeight, which the decode filled
            // in. The result takes the rotated bounds, so a 400x300 image turned by 90 comes out
            // 300x400, and filter=true smooths the resampled pixels.
            bitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true
            )
        } catch (e: IOException) {
            e.printStackTrace()
            // The already decoded bitmap is dropped here, so callers get null even when decoding
            // itself worked.
            bitmap = null
        }
        return bitmap
    }

}
