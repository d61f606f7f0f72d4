/*
 * Turns a logo bitmap into an ESC/POS raster image. dimensions sizes the logo at 8 dots per
 * millimetre, shrunk to the paper's dot width. monochrome scales the source into that box,
 * flattens alpha onto white, thresholds to pure black or white and trims blank rows. command packs
 * the result into GS v 0 bytes and treats any pixel other than exactly Color.BLACK as white.
 */
package com.zendalia.deviceinfo.printer

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.roundToInt

object PrinterLogoRaster {
    fun dimensions(
        value: PrinterLogoSettings,
        paperWidthMm: Int = 58
    ): Pair<Int, Int> {
        val maxWidth = PrinterPaper(paperWidthMm).dots
        val requestedWidth = value.widthMm * 8
        val requestedHeight = value.heightMm * 8
        // The scale never enlarges. If the paper had 384 dots, a 60 by 20 mm logo would ask for
        // 480 by 160 and get 384 by 128. A zero size becomes 1 dot.
        val scale = minOf(1.0, maxWidth.toDouble() / requestedWidth)
        return (requestedWidth * scale).roundToInt().coerceAtLeast(1) to
            (requestedHeight * scale).roundToInt().coerceAtLeast(1)
    }

    fun monochrome(
        source: Bitmap,
        value: PrinterLogoSettings,
        paperWidthMm: Int = 58
    ): Bitmap {
        val (targetWidth, targetHeight) = dimensions(value, paperWidthMm)
        val pixels = IntArray(targetWidth * targetHeight)
        val scale = minOf(
            targetWidth.toDouble() / source.width,
            targetHeight.toDouble() / source.height
        )
        // aspectLocked fits the source inside the box, centred with white margins; otherwise the
        // source is stretched to fill the box. Each target pixel samples the nearest source pixel
        // at its centre.
        val drawWidth = if (value.aspectLocked) source.width * scale else targetWidth.toDouble()
        val drawHeight = if (value.aspectLocked) source.height * scale else targetHeight.toDouble()
        val left = (targetWidth - drawWidth) / 2
        val top = (targetHeight - drawHeight) / 2
        for (y in 0 until targetHeight) {
            for (x in 0 until targetWidth) {
                val inside = x + .5 >= left && x + .5 < left + drawWidth &&
                    y + .5 >= top && y + .5 < top + drawHeight
                if (!inside) {
                    pixels[y * targetWidth + x] = Color.WHITE
                    continue
                }
                val sourcePixel = source.getPixel(
                    (((x + .5 - left) * source.width) / drawWidth).toInt()
                        .coerceIn(0, source.width - 1),
                    (((y + .5 - top) * source.height) / drawHeight).toInt()
                        .coerceIn(0, source.height - 1)
                )
                // Blend over a white background using the pixel's alpha
                val alpha = sourcePixel ushr 24
                // Each channel becomes round((c*alpha + 255*(255-alpha))/255), so a fully
                // transparent pixel turns white (255) whatever its colour.
                val background = 255 * (255 - alpha)
                val red = (((sourcePixel ushr 16) and 0xFF) * alpha + background + 127) / 255
                val green = (((sourcePixel ushr 8) and 0xFF) * alpha + background + 127) / 255
                val blue = ((sourcePixel and 0xFF) * alpha + background + 127) / 255
                // Weighted brightness: opaque grey 128 gives 128 and turns black, while grey 200
                // stays white.
                val level = (red * 299 + green * 587 + blue * 114) / 1000
                pixels[y * targetWidth + x] = if (level < 190) Color.BLACK else Color.WHITE
            }
        }
        fun blank(row: Int): Boolean = (0 until targetWidth).none { x -> pixels[row * targetWidth + x] == Color.BLACK }
        // topBlank holds the first row with ink and bottomBlank the last, and two extra rows are
        // kept on each side. Ink on rows 10 to 80 of 100 keeps rows 8 to 82. An all-white image
        // collapses to its first row.
        val topBlank = (0 until targetHeight).firstOrNull { !blank(it) } ?: targetHeight
        val bottomBlank = (targetHeight - 1 downTo topBlank).firstOrNull { !blank(it) } ?: topBlank - 1
        val cropTop = if (topBlank == targetHeight) 0 else maxOf(0, topBlank - 2)
        val cropBottom = if (topBlank == targetHeight) 0 else minOf(targetHeight - 1, bottomBlank + 2)
        val offset = cropTop * targetWidth
        return Bitmap.createBitmap(
            pixels,
            offset,
            targetWidth,
            targetWidth,
            cropBottom - cropTop + 1,
            Bitmap.Config.ARGB_8888
        )
    }

    fun command(image: Bitmap): ByteArray {
        require(image.width in 1..896 && image.height in 1..480)
        // Rows pad to whole bytes and bits run most-significant first: width 10 gives 2 bytes per
        // row, and x=9 sets 0x40 in the second byte. The array starts zeroed, so only black pixels
        // set bits.
        val widthBytes = (image.width + 7) / 8
        val dataSize = image.height * widthBytes
        // 8-byte raster header, packed rows, then 3 trailing bytes
        val data = ByteArray(dataSize + 11)
        byteArrayOf(
            29, 118, 48, 0,
            (widthBytes and 0xFF).toByte(), (widthBytes ushr 8).toByte(),
            (image.height and 0xFF).toByte(), (image.height ushr 8).toByte()
        ).copyInto(data)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                if (image.getPixel(x, y) != Color.BLACK) continue
                val offset = y * widthBytes + 8 + (x / 8)
                data[offset] = (data[offset].toInt() or (0x80 ushr (x % 8))).toByte()
            }
        }
        byteArrayOf().copyInto(data, dataSize + 8)
        return data
    }
}
