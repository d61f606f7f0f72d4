/*
 * Turns a finished DownloadManager download into a checked local APK and an Intent that opens the
 * system installer. prepare copies the downloaded file into the app cache, runs validate on the
 * copy, and deletes it if any step fails. validate compares package name, version code and SHA-256
 * digests of signing certificates against the installed app. installIntent exposes the copy
 * through FileProvider with a read grant.
 */
package com.zendalia.deviceinfo

import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/** Reads the exact APK owned by DownloadManager and validates its package identity. */
internal object SoftwareUpdatePackage {
    fun prepare(context: Context, pending: PendingSoftwareUpdate): File {
        // check throws IllegalStateException unless the download is successful; the requireNotNull
        // calls below throw IllegalArgumentException.
        check(softwareUpdateDownloadStatus(context, pending) == DownloadManager.STATUS_SUCCESSFUL)
        val downloadUri = requireNotNull(
            requireNotNull(context.getSystemService(DownloadManager::class.java))
                .getUriForDownloadedFile(pending.id)
        )
        val directory = File(context.cacheDir, "software-updates")
        // mkdirs returns false when the directory already exists, so isDirectory is tested first.
        check(directory.isDirectory || directory.mkdirs())
        // Named by download id, for example id 42 gives 42.apk; FileOutputStream truncates any
        // earlier copy.
        val output = File(directory, "${pending.id}.apk")
        try {
            requireNotNull(context.contentResolver.openInputStream(downloadUri)).use { input ->
                FileOutputStream(output).use { target -> input.copyTo(target) }
            }
            validate(context, output)
            return output
        } catch (error: Exception) {
            // Any failure, validation included, removes the copy before rethrowing, so no
            // unchecked APK remains.
            output.delete()
            throw error
        }
    }

    /**
     * Checks that the APK is this package, not older than the installed
     * version, and signed by the installed signers.
     */
    @Suppress("DEPRECATION")
    internal fun validate(context: Context, file: File) {
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
        val downloaded = requireNotNull(
            context.packageManager.getPackageArchiveInfo(file.path, flags.toInt())
        )
        val installed = context.packageManager.getPackageInfo(context.packageName, flags.toInt())
        check(downloaded.packageName == context.packageName)
        // An equal version passes: installed 120 accepts 120 or higher and rejects 119.
        check(
            PackageInfoCompat.getLongVersionCode(downloaded) >=
                PackageInfoCompat.getLongVersionCode(installed)
        )

        val installedSigners = signatures(installed, historical = false)
        val downloadedSigners = signatures(downloaded, historical = true)
        // The installed current signers must appear in the download's signing history, so an APK
        // signed with a rotated key whose lineage holds the installed certificate passes.
        check(installedSigners.isNotEmpty() && downloadedSigners.containsAll(installedSigners))
        // With more than one signer on either side, history is not used and the current signer
        // sets must match exactly.
        if (installedSigners.size > 1 ||
            signatures(downloaded, historical = false).size > 1
        ) {
            check(installedSigners == signatures(downloaded, historical = false))
        }
    }

    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo, historical: Boolean) =
        (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.let {
                    // History is read only for a single-signer APK; multi-signer APKs report
                    // apkContentsSigners.
                    if (historical && !it.hasMultipleSigners()) it.signingCertificateHistory
                    else it.apkContentsSigners
                }
            } else {
                info.signatures
            } ?: emptyArray()
            ).map {
            // Each certificate becomes a 64-character lowercase hex SHA-256 digest, so sets
            // compare by content.
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()

    fun installIntent(context: Context, file: File): Intent {
        // getUriForFile throws IllegalArgumentException unless the file lies under a path
        // configured for this authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.software-update",
            file
        )
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .apply {
                // The URI is also placed in clipData, so the read-permission flag applies to it
                // there as well as to the data URI.
                clipData = ClipData.newRawUri("安装包", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    }
}
