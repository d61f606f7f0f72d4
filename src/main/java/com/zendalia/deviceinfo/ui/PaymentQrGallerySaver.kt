/*
 * Writes a QR bitmap as a PNG into a Pictures album on a background thread, then reports success
 * on the main thread. save uses MediaStore on Android 10 and later. On older versions it writes
 * the file directly and runs a media scan. Both paths name the file through
 * createPaymentQrFileName. Any exception in either path becomes false, and onResult is always
 * delivered: through the Activity's UI thread when the context is an Activity, otherwise through a
 * main-looper Handler.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class PaymentQrGallerySaver(
    context: Context,
) {
    private val context = context

    fun save(
        bitmap: Bitmap,
        methodName: String,
        onResult: (Boolean) -> Unit
    ) {
        // All instances share one single-thread executor from the companion, so saves run one at a
        // time in submission order.
        EXECUTOR.execute {
            // runCatching turns any thrown exception, such as a failed directory, stream or write,
            // into false so the callback still runs.
            val saved = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveWithScopedStorage(bitmap, methodName)
                } else {
                    saveWithLegacyStorage(bitmap, methodName)
                }
            }.getOrDefault(false)
            // onResult never runs on the executor thread, so callers can touch views inside it.
            val activity = context as? Activity
            if (activity != null) {
                activity.runOnUiThread {
                    onResult(saved)
                }
            } else {
                Handler(context.mainLooper).post {
                    onResult(saved)
                }
            }
        }
    }

    private fun saveWithScopedStorage(bitmap: Bitmap, methodName: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, createPaymentQrFileName(methodName))
            put(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPE)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/$ALBUM_DIRECTORY"
            )
            // Keep the entry hidden until the image has been fully written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // insert returns null when the provider refuses the row; nothing was created, so false is
        // returned with no cleanup.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false
        return try {
            // A null stream and a false compress result both throw here and fall into the catch
            // below, which deletes the pending row so no empty entry remains.
            val encoded = resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            } ?: error("Payment QR image could not be encoded")
            if (!encoded) error("Payment QR image could not be encoded")
            // values is cleared so the update only sets IS_PENDING to 0 and does not resend the
            // name and path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            true
        } catch (_: Exception) {
            resolver.delete(uri, null, null)
            false
        }
    }

    private fun saveWithLegacyStorage(bitmap: Bitmap, methodName: String): Boolean {
        val albumDirectory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            ALBUM_DIRECTORY
        )
        // Fails only when the album is missing and cannot be created; an existing directory is
        // reused.
        if (!albumDirectory.exists() && !albumDirectory.mkdirs()) return false
        val imageFile = File(albumDirectory, createPaymentQrFileName(methodName))
        val saved = FileOutputStream(imageFile).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        // A rejected compress deletes the file just created; exceptions from opening or writing
        // escape instead to runCatching in save.
        if (!saved) {
            imageFile.delete()
            return false
        }
        // The scan registers the new file with the media store so galleries can list it; the
        // completion callback is null, so true returns without waiting for the scan.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(imageFile.absolutePath),
            arrayOf(IMAGE_MIME_TYPE),
            null
        )
        return true
    }

    /**
     * Every character other than a letter, digit, underscore or hyphen becomes an underscore; for
     * example "Bank A/B" becomes "Bank_A_B". Spaces are replaced first, so only an empty name
     * reaches the payment fallback.
     */
    private fun createPaymentQrFileName(methodName: String): String {
        val safeMethodName = methodName
            .replace(Regex("[^\\p{L}\\p{N}_-]"), "_")
            .ifBlank { "payment" }
        // Locale.ROOT keeps the timestamp digits ASCII whatever the device language, and
        // millisecond precision keeps consecutive saves from getting the same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(Date())
        return "egg_manager_${safeMethodName}_$timestamp.png"
    }

    private companion object {
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()

        const val ALBUM_DIRECTORY = "ZendaLia"
        const val IMAGE_MIME_TYPE = "image/png"
    }
}
