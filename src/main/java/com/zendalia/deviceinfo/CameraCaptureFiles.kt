/*
 * Manages temporary JPEG files in the app cache that are exposed through FileProvider URIs. create
 * records each URI with its file in a shared map, isReadable checks only recorded files, and
 * release or clearSession deletes them.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal object CameraCaptureFiles {
    private const val DIRECTORY = "image-capture"
    private const val MAXIMUM_BYTES = 25L * 1024 * 1024
    /**
     * Maps each URI handed out by create to its file, so an unknown URI is never read through it.
     */
    private val pending = ConcurrentHashMap<Uri, File>()

    fun create(context: Context): Uri {
        val directory = File(context.cacheDir, DIRECTORY)
        check(directory.isDirectory || directory.mkdirs()) { "无法准备拍照文件，请重新选择" }
        val file = File.createTempFile("capture-", ".jpg", directory)
        return try {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.$DIRECTORY",
                file
            ).also { pending[it] = file }
        } catch (exception: Exception) {
            // If no URI can be made, the new empty file is deleted so it is not left behind.
            file.delete()
            throw exception
        }
    }

    fun isReadable(uri: Uri): Boolean {
        val file = pending[uri] ?: return false
        // Files that are empty or larger than 25 MiB are rejected before any decoding.
        if (!file.isFile || file.length() !in 1..MAXIMUM_BYTES) return false
        // Decodes only the bounds, so no pixels are loaded, and a file that is not an image fails
        // the positive-size check.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }

    fun release(uri: Uri) {
        pending.remove(uri)?.delete()
    }

    fun clearSession(context: Context) {
        pending.keys
            .filter { it.authority == "${context.packageName}.$DIRECTORY" }
            .forEach(::release)
        // Also deletes capture files on disk that the map does not track.
        File(context.cacheDir, DIRECTORY).listFiles()
            ?.filter {
                it.isFile &&
                    it.name.startsWith("capture-") &&
                    it.extension == "jpg"
            }
            ?.forEach { it.delete() }
    }
}
