/*
 * Turns a gallery image into a temporary JPEG of at most 5 MiB for upload. prepare rejects any
 * purpose for which requiresDerivedUploadImage is false, and any source over 25 MiB.
 * decodeBoundedBitmap decodes the image sampled down to about 4096 px per side.
 * compressPaymentBitmap then flattens it onto white and tries shrinking sizes and qualities until
 * one encoding fits. Each intermediate bitmap is recycled, and the temp file is deleted if writing
 * it fails.
 */
package com.zendalia.deviceinfo.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

class PaymentImageCompressor(
    private val contentResolver: ContentResolver,
    private val cacheDirectory: File,
) {
    /** 将相册选择转换为临时 JPEG；失败时删除已创建的临时文件。 */
    fun prepare(
        imageUri: Uri,
        fileSize: Long,
        purpose: UploadImagePurpose,
    ): ObjectUploadSource {
        require(requiresDerivedUploadImage(purpose)) { "该图片用途必须使用对应的专用上传器" }
        require(fileSize <= MAXIMUM_SOURCE_IMAGE_BYTES) { "待压缩收款码不能超过 25MB" }
        // Decoding happens before the try block, so a decode failure leaves no bitmap to recycle
        // and no file to delete.
        val bitmap = decodeBoundedBitmap(imageUri)

        var temporaryFile: File? = null
        try {
            val compressedBytes = compressPaymentBitmap(bitmap)
            temporaryFile = File.createTempFile("payment-qr-", ".jpg", cacheDirectory)
            FileOutputStream(temporaryFile).use { stream ->
                stream.write(compressedBytes)
            }
            return ObjectUploadSource.temporary(
                file = temporaryFile,
                mimeType = COMPRESSED_MIME_TYPE,
            )
        } catch (error: Exception) {
            // temporaryFile is non-null only once createTempFile has succeeded; the original
            // exception is rethrown unchanged.
            temporaryFile?.delete()
            throw error
        } finally {
            // This runs on success and failure alike, because the returned source refers only to
            // the file and not to the bitmap.
            bitmap.recycle()
        }
    }

    private fun decodeBoundedBitmap(imageUri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openImage(imageUri).use { input -> BitmapFactory.decodeStream(input, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "所选文件不是有效图片" }

        val sampledOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateDecodeSampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A second stream is opened because the bounds-only pass has already read the first one.
        return openImage(imageUri).use { input ->
            BitmapFactory.decodeStream(input, null, sampledOptions)
        } ?: throw IllegalArgumentException("无法解码所选收款码")
    }

    private fun openImage(imageUri: Uri) =
        contentResolver.openInputStream(imageUri) ?: throw IOException("无法读取所选收款码")

    private fun compressPaymentBitmap(source: Bitmap): ByteArray {
        // Flattening onto white gives transparent pixels a defined colour, since JPEG has no alpha
        // channel; the source bitmap itself is recycled by prepare.
        var working = flattenOnWhite(source)
        try {
            var smallest: ByteArray? = null
            // Example: a 4000×3000 image is encoded at qualities 96, 93 and 90 unscaled, then at
            // 3200×2400, and so on; the first encoding at or under 5 MiB is returned.
            for (maximumSide in COMPRESSION_MAXIMUM_SIDES) {
                val scaled = scaleDown(working, maximumSide)
                // scaleDown returns the same instance when no shrink is needed, so only a
                // genuinely new bitmap replaces and frees the old one.
                if (scaled !== working) {
                    working.recycle()
                    working = scaled
                }
                for (quality in COMPRESSION_QUALITIES) {
                    val bytes = encodeJpeg(working, quality)
                    if (smallest == null || bytes.size < smallest.size) smallest = bytes
                    if (bytes.size <= MAXIMUM_COMPRESSED_IMAGE_BYTES) return bytes
                }
            }
            val result = requireNotNull(smallest)
            require(result.size <= MAXIMUM_COMPRESSED_IMAGE_BYTES) { "收款码压缩后仍超过 5MB" }
            return result
        } finally {
            working.recycle()
        }
    }

    private fun flattenOnWhite(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(output).apply {
            drawColor(Color.WHITE)
            drawBitmap(source, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        return output
    }

    private fun scaleDown(source: Bitmap, maximumSide: Int): Bitmap {
        val longestSide = max(source.width, source.height)
        if (longestSide <= maximumSide) return source
        // Example: 4000×1000 with maximumSide 3200 gives scale 0.8 and 3200×800; coerceAtLeast
        // keeps very thin images at least 1 px wide.
        val scale = maximumSide.toFloat() / longestSide
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    private fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val output = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
            throw IllegalStateException("无法压缩收款码图片")
        }
        return output.toByteArray()
    }

    private companion object {
        const val COMPRESSED_MIME_TYPE = "image/jpeg"
        const val MAXIMUM_SOURCE_IMAGE_BYTES = 25L * 1024L * 1024L
        const val MAXIMUM_COMPRESSED_IMAGE_BYTES = 5L * 1024L * 1024L
        const val MAXIMUM_DECODED_SIDE = 4_096
        val COMPRESSION_MAXIMUM_SIDES = intArrayOf(4_096, 3_200, 2_560, 2_048, 1_600)
        val COMPRESSION_QUALITIES = intArrayOf(96, 93, 90)

        fun calculateDecodeSampleSize(width: Int, height: Int): Int {
            var sampleSize = 1
            // Example: 10000×6000 needs sampleSize 4 (2500×1500), because sampleSize 2 still
            // leaves the width at 5000; doubling keeps to BitmapFactory's power-of-two sampling.
            while (max(width / sampleSize, height / sampleSize) > MAXIMUM_DECODED_SIDE) {
                sampleSize *= 2
            }
            return sampleSize
        }
    }
}
