/*
 * Renders a payment link as a 640-pixel square QR code bitmap with a 4-module quiet zone. The
 * input must pass isHttpResourceUrl, or require throws IllegalArgumentException.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Bitmap
import com.zendalia.deviceinfo.data.network.isHttpResourceUrl
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

internal fun paymentBitmap(raw: String): Bitmap {
    require(isHttpResourceUrl(raw))
    val size = 640
    val matrix = QRCodeWriter().encode(raw, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4))
    val pixels = IntArray(size * size)
    // The flat index is read row by row: column it % size, row it / size. For example, it = 641 is
    // pixel (1, 1), which becomes opaque black when set and opaque white otherwise.
    repeat(size * size) { pixels[it] = if (matrix[it % size, it / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
