/*
 * Decides whether an existing local SQLite file fits this app, returning null when it does and a
 * message for the user when it does not. It reads the 64-byte header, checks the SQLite magic
 * string and passes user_version on to databaseVersionCompatibilityMessage. Any read or format
 * failure yields a generic message instead of an exception.
 */
package com.zendalia.deviceinfo.data

import java.io.File
import java.nio.ByteBuffer

internal fun localDatabaseCompatibilityMessage(file: File): String? {
    // A missing or empty file holds nothing to keep, so no message is returned.
    if (!file.exists() || file.length() == 0L) return null
    return try {
        val header = ByteArray(64)
        file.inputStream().use { input ->
            var offset = 0
            // read may return fewer bytes than asked for, hence the loop. A file shorter than 64
            // bytes fails check and lands in the catch.
            while (offset < header.size) {
                val read = input.read(header, offset, header.size - offset)
                check(read > 0)
                offset += read
            }
        }
        // SQLite header: magic string in the first 16 bytes, user_version at offset 60
        require(header.copyOfRange(0, 16).contentEquals(
            "SQLite format 3\u0000".toByteArray()
        ))
        // user_version is stored big-endian, which matches ByteBuffer's default byte order.
        databaseVersionCompatibilityMessage(
            ByteBuffer.wrap(header, 60, 4).int
        )
    } catch (e: Exception) {
        "本地技术记录暂时无法读取，原数据已保留。请联系管理员核实，请勿清除应用数据。"
    }
}

internal fun databaseVersionCompatibilityMessage(version: Int): String? =
    when {
        // Version 0 is SQLite's default for an unversioned database, and 17 to 20 are accepted.
        // For example, 12 gets the old-data message, while 21 or any negative value gets the
        // incompatible one.
        version == 0 || version in 17..20 -> null
        version in 1..<17 ->
            "检测到旧版离线数据，原数据已保留。请联系管理员核实待处理请求并完成受控升级，请勿清除应用数据。"
        else -> "本地数据版本与当前应用不兼容，原数据已保留。请安装匹配版本或联系管理员。"
    }
