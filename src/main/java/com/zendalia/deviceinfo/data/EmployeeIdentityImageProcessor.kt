/*
 * Turns a picked identity image into an upload source of at most 5MB. Small JPEG, PNG or WebP
 * files pass through untouched. Anything else is measured, decoded with subsampling, rotated to
 * match EXIF, and then re-encoded as JPEG with falling size and quality until it fits. The result
 * is written to a temp file in the cache directory. Every intermediate bitmap is recycled in
 * finally blocks, so none outlives `prepare`.
 */
package com.zendalia.deviceinfo.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.zendalia.deviceinfo.data.network.ObjectUploadSource

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class EmployeeIdentityImageProcessor(
    private val resolver: ContentResolver,
    private val cache: File,
) {
    fun prepare(uri: Uri, mime: String, size: Long): ObjectUploadSource {
        // Sizes of 0 or above 25MiB are rejected before any decoding starts.
        require(size in 1..25 * 1024 * 1024) { "身份证源图片必须小于或等于25MB" }
        if (size <= 5 * 1024 * 1024 && mime in setOf("image/jpeg", "image/png", "image/webp")) {
            return ObjectUploadSource.original(uri, mime, size)
        }
        // This pass reads only the dimensions; the stream is opened again for the real decode
        // because each decode consumes its stream.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(uri).use { input -> BitmapFactory.decodeStream(input, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "所选身份证不是有效图片" }
        val decode = BitmapFactory.Options().apply {
            inSampleSize = CustomerImageProcessor.calculateDecodeSampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = open(uri).use { input -> BitmapFactory.decodeStream(input, null, decode) }
        checkNotNull(decoded) { "无法读取身份证图片" }
        val oriented = orient(decoded, uri)
        // `orient` returns the same bitmap when no transform applies, so the identity check keeps
        // the bitmap still in use from being recycled.
        if (oriented !== decoded) decoded.recycle()
        try {
            for (edge in intArrayOf(4096, 3200, 2560, 2048, 1600)) {
                // The scale is capped at 1, so images are only ever shrunk. A 6000x4000 image at
                // edge 4096 gives scale 0.6827, which comes out as 4096x2731.
                val scale = min(1f, edge / max(oriented.width, oriented.height).toFloat())
                val width = (oriented.width * scale).roundToInt().coerceAtLeast(1)
                val height = (oriented.height * scale).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                try {
                    Canvas(scaled).run {
                        // Filling with white first makes transparent PNG or WebP areas white in
                        // the JPEG.
                        drawColor(Color.WHITE)
                        drawBitmap(oriented, null, Rect(0, 0, width, height), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                    }
                    // At most five edges times three qualities, fifteen attempts; the first
                    // encoding that fits wins.
                    for (quality in intArrayOf(96, 93, 90)) {
                        val bytes = ByteArrayOutputStream().use { out ->
                            check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) { "身份证图片处理失败" }
                            out.toByteArray()
                        }
                        try {
                            if (bytes.size <= 5 * 1024 * 1024) {
                                return temporary(bytes)
                            }
                        } finally {
                            // This runs even after a successful return, so the in-memory copy is
                            // zeroed once it has been written to the temp file.
                            bytes.fill(0)
                        }
                    }
                } finally {
                    scaled.recycle()
                }
            }
            // This is reached only when even a 1600px edge at quality 90 exceeds 5MB.
            error("身份证图片处理后仍超过5MB，请重新选择图片")
        } finally {
            oriented.recycle()
        }
    }

    private fun orient(source: Bitmap, uri: Uri): Bitmap {
        // A missing or unreadable EXIF tag counts as normal orientation, so the decoded bitmap is
        // used as is.
        val orientation = runCatching {
            open(uri).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse does the
            // same with −90°.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            else -> return source
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun temporary(bytes: ByteArray): ObjectUploadSource {
        // If writing fails, the temp file is deleted and the error rethrown, so no partial file is
        // left behind.
        val output = File.createTempFile("identity-derived-", ".jpg", cache)
        return try {
            output.writeBytes(bytes)
            ObjectUploadSource.temporary(output, "image/jpeg")
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }

    private fun open(uri: Uri): InputStream =
        resolver.openInputStream(uri) ?: error("无法读取身份证源图片")
}
