package com.veltaza.feedc.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Blurs on a scaled-down copy: a few box-blur passes there look like a wide gaussian blur on the
 * full image and cost a fraction of the time. The result is the small bitmap; drawables scale it up.
 */
object BlurBuilder {
    private const val BITMAP_SCALE = 0.2f
    private const val BLUR_RADIUS = 4
    private const val BLUR_PASSES = 3

    fun blur(context: Context?, image: Bitmap?): Bitmap {
        image ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val width = Math.max(1, Math.round(image.width * BITMAP_SCALE))
        val height = Math.max(1, Math.round(image.height * BITMAP_SCALE))
        val output = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true)

        val pixels = IntArray(width * height)
        output.getPixels(pixels, 0, width, 0, 0, width, height)
        val buffer = IntArray(pixels.size)
        repeat(BLUR_PASSES) {
            boxBlur(pixels, buffer, width, height, 1, width)
            boxBlur(buffer, pixels, height, width, width, 1)
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }

    /**
     * Averages each pixel with its BLUR_RADIUS neighbours on either side along one direction: rows
     * when step is 1, columns when step is the bitmap width. Edges repeat the border pixel.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, lineLength: Int, lines: Int, step: Int, lineStep: Int) {
        val window = BLUR_RADIUS * 2 + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            var a = 0; var r = 0; var g = 0; var b = 0
            for (i in -BLUR_RADIUS..BLUR_RADIUS) {
                val p = src[start + i.coerceIn(0, lineLength - 1) * step]
                a += p ushr 24; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
            }
            for (i in 0 until lineLength) {
                dst[start + i * step] = ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)
                val out = src[start + (i - BLUR_RADIUS).coerceIn(0, lineLength - 1) * step]
                val inc = src[start + (i + BLUR_RADIUS + 1).coerceIn(0, lineLength - 1) * step]
                a += (inc ushr 24) - (out ushr 24)
                r += ((inc shr 16) and 0xff) - ((out shr 16) and 0xff)
                g += ((inc shr 8) and 0xff) - ((out shr 8) and 0xff)
                b += (inc and 0xff) - (out and 0xff)
            }
        }
    }

    /**
     * Draws the view as it is now into a bitmap; null for a missing or not yet measured view.
     */
    fun getScreenshot(view: View?): Bitmap? {
        if (view == null || view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
