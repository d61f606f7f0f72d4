/*
 * Looks up the DownloadManager status code for a saved pending download. It returns null when the
 * service is unavailable, no row has that id, or the row's URI differs from the saved URL. A
 * non-null result is one of DownloadManager's STATUS constants, such as STATUS_SUCCESSFUL.
 */
@file:JvmName("SoftwareUpdateDownloadStateKt")

package com.zendalia.deviceinfo

import android.app.DownloadManager
import android.content.Context

internal fun softwareUpdateDownloadStatus(
    context: Context,
    pending: PendingSoftwareUpdate
): Int? {
    val manager = context.getSystemService(DownloadManager::class.java) ?: return null
    val query = DownloadManager.Query().setFilterById(pending.id)
    return manager.query(query)?.use { cursor ->
        if (!cursor.moveToFirst() ||
            cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) != pending.url
        ) {
            null
        } else {
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        }
    }
}
