/*
 * Turns a user-picked content URI into a size-bounded image file ready for upload. Both public
 * entry points go through deriveBytes, which checks the source size, decodes with downsampling,
 * applies the EXIF orientation and re-encodes until the bytes fit the purpose's limit. prepare
 * writes those bytes to a temporary cache file. prepareDurable writes them to a caller-given
 * destination through a synced sibling file and an atomic move. The derived byte array is zeroed
 * after writing in both paths, and every intermediate bitmap is recycled once it is no longer
 * needed.
 */
package com.zendalia.deviceinfo.data

import android.content.ContentResolver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Holds no mutable state, so each call reads the URI afresh; the source stream is opened up to
 * four times, so the URI must stay readable for the whole call.
 */
class CustomerImageProcessor(
    private val contentResolver: ContentResolver,
    private val cacheDirectory: File,
) {
    fun prepare(
        imageUri: Uri,
        purpose: CustomerImagePurpose,
    ): ObjectUploadSource {
        val bytes = deriveBytes(imageUri, purpose)
        try {
            // The extension follows the purpose: WEBP only for STORE_IMAGE, PNG otherwise,
            // matching the format chosen in encode.
            val derived = File.createTempFile(
                "customer-derived-",
                if (purpose == CustomerImagePurpose.STORE_IMAGE) ".webp" else ".png",
                cacheDirectory,
            )
            try {
                FileOutputStream(derived).use { output -> output.write(bytes) }
                return ObjectUploadSource.temporary(derived, purpose.outputMimeType)
            } catch (exception: Exception) {
                // A half-written cache file is removed so failed calls leave nothing behind.
                derived.delete()
                throw exception
            }
        } finally {
            bytes.fill(0)
        }
    }

    fun prepareDurable(
        imageUri: Uri,
        purpose: CustomerImagePurpose,
        destination: File,
    ): ObjectUploadSource {
        // Fails for a bare file name with no parent; the parent directory is then created if
        // missing.
        val directory = requireNotNull(destination.parentFile)
        check(directory.exists() || directory.mkdirs())
        // Requires 42 MiB free before any decoding, which is more than the 25 MiB source cap.
        require(directory.usableSpace >= MINIMUM_DURABLE_FREE_BYTES) {
            "设备空间不足，无法保存客户图片"
        }
        val bytes = deriveBytes(imageUri, purpose)
        // 先写入隐藏的临时文件并同步到磁盘，再原子替换目标文件。
        val temporary = File(directory, ".${destination.name}.${UUID.randomUUID()}.part")
        try {
            try {
                FileOutputStream(temporary).use { output ->
                    output.write(bytes)
                    output.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                return ObjectUploadSource.durable(destination, purpose.outputMimeType)
            } catch (exception: Exception) {
                // Deleting a file that was already moved is a no-op, so this cleanup only removes
                // an orphaned part file.
                temporary.delete()
                throw exception
            }
        } finally {
            bytes.fill(0)
        }
    }

    private fun deriveBytes(
        imageUri: Uri,
        purpose: CustomerImagePurpose,
    ): ByteArray {
        // A size of 0 fails here, whether the source is empty or its size could not be found, and
        // so does any count above 25 MiB.
        require(resolveFileSize(imageUri) in 1..MAXIMUM_SOURCE_BYTES) { "待处理图片必须小于或等于 25MB" }
        val decoded = decodeBoundedBitmap(imageUri)
        val oriented = applyExifOrientation(decoded, readExifOrientation(imageUri))
        // applyExifOrientation returns its input unchanged for normal orientation, so the identity
        // check keeps the same bitmap from being recycled twice.
        if (oriented !== decoded) decoded.recycle()
        return try {
            encodeBounded(oriented, purpose)
        } finally {
            oriented.recycle()
        }
    }

    private fun decodeBoundedBitmap(uri: Uri): Bitmap {
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight and consumes the stream, so the real decode
        // opens a new one.
        openImage(uri).use { input -> BitmapFactory.decodeStream(input, null, boundsOptions) }
        require(boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0) { "所选文件不是有效图片" }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateDecodeSampleSize(
                width = boundsOptions.outWidth,
                height = boundsOptions.outHeight,
            )
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return openImage(uri).use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: throw IllegalArgumentException("无法解码所选图片")
    }

    private fun readExifOrientation(uri: Uri): Int =
        runCatching {
            openImage(uri).use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun applyExifOrientation(
        source: Bitmap,
        orientation: Int,
    ): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            // Rotating 90 degrees and then mirroring horizontally maps the transposed pixels back
            // to upright.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        // Filtering is enabled so rotated and mirrored pixels are interpolated smoothly.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun encodeBounded(
        source: Bitmap,
        purpose: CustomerImagePurpose,
    ): ByteArray {
        // A printer logo must fit 1 MiB within sides of 256 to 1024, evidence images start at
        // 2400, and other purposes start at 1600, all with at least 640.
        val byteLimit = if (purpose == CustomerImagePurpose.PRINTER_LOGO) {
            1_048_576L
        } else {
            MAXIMUM_DERIVED_BYTES
        }
        val minimumSide = if (purpose == CustomerImagePurpose.PRINTER_LOGO) 256 else 640
        var maximumSide = when {
            purpose == CustomerImagePurpose.PRINTER_LOGO -> 1024
            purpose in setOf(
                CustomerImagePurpose.RECHARGE_EVIDENCE,
                CustomerImagePurpose.OPERATING_LOSS_EVIDENCE,
            ) -> 2_400
            else -> MAXIMUM_DERIVED_SIDE
        }

        while (true) {
            val scaled = scaleDown(source, maximumSide)
            try {
                val bytes = encode(scaled, purpose)
                // A recharge image over 1.5 MiB that is still larger than 1800 on its longest side
                // is first retried at 1800, even when it already fits the 5 MiB limit.
                if (
                    purpose == CustomerImagePurpose.RECHARGE_EVIDENCE &&
                    bytes.size > 1_572_864 &&
                    max(scaled.width, scaled.height) > 1_800
                ) {
                    bytes.fill(0)
                    maximumSide = 1_800
                    continue
                }
                if (bytes.size <= byteLimit) return bytes
                val currentSide = max(scaled.width, scaled.height)
                // Once the longest side is at the minimum and the bytes are still too large, no
                // further shrinking is tried.
                if (currentSide <= minimumSide) {
                    throw IllegalArgumentException("图片处理后仍超过用途大小上限，请重新选择图片")
                }
                // Byte size grows roughly with area, so the side scales by the square root of the
                // overshoot, with a 5% margin and at least a 10% cut per step. For example,
                // 10,485,760 bytes at side 1600 against 5,242,880 gives about 0.672, so the next
                // side is 1074.
                val sizeRatio = sqrt(byteLimit.toDouble() / bytes.size.toDouble()) * 0.95
                maximumSide = maxOf(
                    minimumSide,
                    (currentSide * min(0.9, sizeRatio)).toInt(),
                )
                bytes.fill(0)
            } finally {
                // The source belongs to deriveBytes, so only bitmaps created by scaleDown are
                // recycled here.
                if (scaled !== source) scaled.recycle()
            }
        }
    }

    private fun encode(
        bitmap: Bitmap,
        purpose: CustomerImagePurpose,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val format = if (purpose == CustomerImagePurpose.STORE_IMAGE) {
            Bitmap.CompressFormat.WEBP
        } else {
            Bitmap.CompressFormat.PNG
        }
        val quality = if (purpose == CustomerImagePurpose.STORE_IMAGE) {
            STORE_IMAGE_QUALITY
        } else {
            // PNG is lossless and ignores the quality value, so 100 only matters for format
            // consistency.
            100
        }
        check(bitmap.compress(format, quality, output)) { "无法生成客户图片派生图" }
        return output.toByteArray()
    }

    private fun scaleDown(source: Bitmap, maximumSide: Int): Bitmap {
        val currentSide = max(source.width, source.height)
        if (currentSide <= maximumSide) return source
        val ratio = maximumSide.toFloat() / currentSide.toFloat()
        // Scales by the longest side and keeps the aspect ratio, so 3000 by 2000 at a maximum of
        // 1600 becomes 1600 by 1067. Each side is at least 1 pixel.
        return Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).roundToInt().coerceAtLeast(1),
            (source.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    private fun resolveFileSize(uri: Uri): Long {
        // A provider's size column is tried first, then the descriptor length; a non-positive
        // answer from either falls through to counting bytes.
        val fromCursor = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use(::readSize)
        }.getOrNull() ?: -1L
        if (fromCursor > 0L) return fromCursor
        val fromDescriptor = runCatching {
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor -> descriptor.length }
        }.getOrNull() ?: -1L
        if (fromDescriptor > 0L) return fromDescriptor
        var total = 0L
        openImage(uri).use { input ->
            val buffer = ByteArray(8192)
            // Reads at most one byte past the cap, so oversized streams stop early with a total
            // that fails the range check in deriveBytes.
            while (total <= MAXIMUM_SOURCE_BYTES) {
                val read = input.read(
                    buffer,
                    0,
                    minOf(buffer.size.toLong(), MAXIMUM_SOURCE_BYTES + 1L - total).toInt(),
                )
                if (read < 0) break
                total += read.toLong()
            }
        }
        return total
    }

    private fun readSize(cursor: Cursor): Long {
        // An empty cursor or a null size column yields -1, which resolveFileSize treats as
        // unknown.
        if (!cursor.moveToFirst()) return -1L
        val index = cursor.getColumnIndex(OpenableColumns.SIZE)
        return if (index < 0 || cursor.isNull(index)) -1L else cursor.getLong(index)
    }

    private fun openImage(uri: Uri): InputStream =
        contentResolver.openInputStream(uri) ?: throw IOException("无法读取所选图片")

    companion object {
        // Byte limits are in binary units: 5 MiB derived, 25 MiB source.
        const val MAXIMUM_DERIVED_SIDE = 1_600
        const val MAXIMUM_DECODED_SIDE = 4_096
        const val MAXIMUM_DERIVED_BYTES = 5_242_880L
        const val MAXIMUM_SOURCE_BYTES = 26_214_400L
        const val MINIMUM_DURABLE_FREE_BYTES = 42L * 1_024L * 1_024L
        const val STORE_IMAGE_QUALITY = 82

        // 以 2 的幂次递增采样率，直到解码后的最长边不超过上限。
        fun calculateDecodeSampleSize(width: Int, height: Int): Int {
            // For example, 6000 by 4000 needs 2, giving a 3000 by 2000 decode.
            var sampleSize = 1
            while (max(width / sampleSize, height / sampleSize) > MAXIMUM_DECODED_SIDE) {
                sampleSize *= 2
            }
            return sampleSize
        }
    }
}
