/*
 * Starts, reuses and inspects APK downloads through the system DownloadManager. The download
 * method checks the link through AppDistributionLinks.apkURL, then tries three sources in order: a
 * finished download of the same URL saved in SoftwareUpdateDownloadState, then an unfinished
 * download of that URL, and only then a newly queued request. Every path ends in track, which
 * saves the id and URL and asks SoftwareUpdateInstallCoordinator to check the state.
 * downloadProgress scans unfinished downloads for the URL. browserIntent opens a download web page
 * instead.
 */
package com.zendalia.deviceinfo

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.util.UUID

internal class SoftwareUpdateActions(private val context: Context) {
    fun download(value: String): Long {
        // An unusable link throws here, so callers of download must handle
        // IllegalArgumentException, whereas downloadProgress just returns null for the same input.
        val url = AppDistributionLinks.apkURL(value)
            ?: throw IllegalArgumentException("无效的安装包下载地址")
        val manager = requireNotNull(context.getSystemService(DownloadManager::class.java))
        // Saved state counts only when its URL equals the one apkURL returned; a record for
        // another package is ignored and left in place.
        val existing = SoftwareUpdateDownloadState(context).load()?.takeIf { it.url == url }
        if (existing != null) {
            // A finished download of the same package is reused instead of downloading again.
            val status = softwareUpdateDownloadStatus(context, existing)
            // Paused, failed or unknown (null) statuses fall through to the active-download search
            // or a new request.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return track(existing.id, url)
            }
        }
        // Reattaches to a running, paused or pending download of the same URL instead of queuing a
        // duplicate.
        activeDownload(url)?.let { return track(it, url) }

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(context.getString(R.string.software_version_download_title))
            .setDescription(
                context.getString(
                    R.string.software_version_download_description,
                    context.getString(R.string.software_update_publisher_name)
                )
            )
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // A random UUID gives each new download its own file name, so it never collides with an
        // earlier APK in Downloads.
        val fileName = "egg-manager-${UUID.randomUUID()}.apk"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        } else {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        // enqueue returns the new download id, which track saves before returning it.
        return track(manager.enqueue(request), url)
    }

    fun activeDownload(value: String): Long? = downloadProgress(value)?.id

    fun downloadProgress(value: String): SoftwareUpdateDownloadProgress? {
        val url = AppDistributionLinks.apkURL(value) ?: return null
        val manager = requireNotNull(context.getSystemService(DownloadManager::class.java))
        // The status constants are bit flags, so OR-ing them lets one query return every
        // unfinished download; successful and failed entries are left out.
        val query = DownloadManager.Query().setFilterByStatus(
            DownloadManager.STATUS_RUNNING or
                DownloadManager.STATUS_PAUSED or
                DownloadManager.STATUS_PENDING
        )
        return manager.query(query)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Matching is an exact string comparison on the URI column; the first match wins,
                // the cursor is closed by use, and no match yields null.
                if (cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == url) {
                    return SoftwareUpdateDownloadProgress(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),
                        downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                        )),
                        totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                        ))
                    )
                }
            }
            null
        }
    }

    private fun track(id: Long, url: String): Long {
        // The state is committed before the coordinator check runs, so the check sees this id with
        // offered reset to false.
        SoftwareUpdateDownloadState(context).track(id, url)
        SoftwareUpdateInstallCoordinator.check(context)
        return id
    }

    fun browserIntent(): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://downloads.example/down.html")
    ).addCategory(Intent.CATEGORY_BROWSABLE)
}
