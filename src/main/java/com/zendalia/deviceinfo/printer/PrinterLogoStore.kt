/*
 * Keeps a printer logo's settings in shared preferences and its PNG bytes in a no-backup
 * directory, both keyed by a SHA-256 of the scope string. put writes incoming bytes through a
 * synced temporary file, renames it to "<hash>.png" and re-verifies it; save then records settings
 * pointing at that hash and size. image is the gate for reading files back, rechecking name shape,
 * length, content hash and PNG header, so save and bitmap refuse partial or altered files.
 * Settings whose source is "BRAND" skip the file and use a bundled drawable.
 */
package com.zendalia.deviceinfo.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.calculateQiniuEtag
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json

internal class PrinterLogoStore(
    private val context: Context,
    scope: String,
) {
    /**
     * The 64-character hex digest gives a fixed-length, path-safe name whatever the scope holds,
     * so separate scopes get separate directories and preference keys.
     */
    private val scopeKey = MessageDigest.getInstance("SHA-256")
        .digest(scope.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val directory = File(context.noBackupFilesDir, "printer-logo/$scopeKey")
    private val preferences = context.getSharedPreferences("printer_preferences_v1", Context.MODE_PRIVATE)
    private val key = "printer_logo_v1.$scopeKey"
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): PrinterLogoSettings {
        val payload = preferences.getString(key, null)
        return payload
            ?.let {
                // Unknown JSON keys are ignored, and the decoded value passes through validated()
                // before use.
                json.decodeFromString(PrinterLogoSettings.serializer(), it).validated()
            }
            ?: PrinterLogoSettings()
    }

    fun save(value: PrinterLogoSettings) {
        value.validated()
        // image throws when the referenced file is missing or fails its checks, so nothing is
        // committed for it.
        if (value.fileKey.isNotEmpty()) {
            image(value.objectHash, value.fileSize)
        }
        val stored = value.copy(
            profileObjectHash = "",
        )
        // commit() writes synchronously and reports failure, which becomes an exception here.
        if (!preferences.edit().putString(
                key,
                json.encodeToString(PrinterLogoSettings.serializer(), stored),
            ).commit()
        ) {
            throw IllegalStateException("Logo配置未能保存到本机")
        }
    }

    fun image(hash: String, size: Long): File {
        // The hash must be 28 characters from the URL-safe base64 alphabet, and the size must be 1
        // to 1,048,576 bytes.
        require(
            hash.matches(Regex("[A-Za-z0-9_-]{28}")) &&
                size in 1..1_048_576,
        ) { "Logo图片身份无效" }
        val file = File(directory, "$hash.png")
        if (!file.isFile || file.length() != size ||
            calculateQiniuEtag(file.inputStream()) != hash
        ) throw IllegalStateException("本地Logo图片缺失或损坏，请联网重新加载")
        // Decodes only the header, so no pixel memory is allocated for the check.
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.path, bounds)
        check(
            bounds.outMimeType == "image/png" &&
                bounds.outWidth in 1..1_024 &&
                bounds.outHeight in 1..1_024,
        ) { "Logo图片格式无效" }
        return file
    }

    fun put(bytes: ByteArray): Pair<String, File> {
        require(bytes.size in 1..1_048_576) { "Logo图片需小于1MB" }
        val hash = calculateQiniuEtag(ByteArrayInputStream(bytes))
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法建立Logo保存目录")
        }
        // Creating the temporary file in the target directory keeps the rename on one filesystem,
        // as ATOMIC_MOVE needs.
        val temporary = File.createTempFile(".logo-", ".part", directory)
        try {
            temporary.outputStream().use {
                it.write(bytes)
                // Syncing before the rename ensures the final name never points at unflushed
                // bytes.
                it.fd.sync()
            }
            val target = File(directory, "$hash.png")
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            return hash to image(hash, bytes.size.toLong())
        } finally {
            // After a successful move the temporary path no longer exists, so this cleans up only
            // on failure.
            temporary.delete()
        }
    }

    fun bitmap(value: PrinterLogoSettings): Bitmap {
        if (value.source == "BRAND") {
            return BitmapFactory.decodeResource(
                context.resources,
                R.drawable.splash_mascot,
            )
        }
        val file = image(value.objectHash, value.fileSize)
        return BitmapFactory.decodeFile(file.path)
            ?: throw IllegalArgumentException("无法读取Logo图片")
    }
}
