/*
 * Keeps one tutorial video on disk so a later play starts from the local copy. playbackUri
 * returns the cached file once it is complete; until then it returns the remote address and
 * fetches the video in the background into a partial file that is renamed when the download
 * finishes. invalidate drops a copy that failed to play, and close stops a download in progress.
 */
package com.zendalia.deviceinfo.ui

import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

internal class TutorialVideoCache(private val directory: File, private val uri: Uri, identity: String) {
    private val name = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val file = File(directory, "$name.mp4")
    private val partial = File(directory, "$name.part")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var download: Job? = null

    fun playbackUri(): Uri {
        if (file.isFile && file.length() > 0) return Uri.fromFile(file)
        // Only web addresses are fetched; a file or content address is already local.
        if (download?.isActive != true && uri.scheme in setOf("http", "https")) {
            download = scope.launch {
                // A failed or stopped download leaves no partial file; playback stays remote.
                runCatching {
                    directory.mkdirs()
                    client.newCall(Request.Builder().url(uri.toString()).build()).execute().use { response ->
                        check(response.isSuccessful) { "教程视频下载失败" }
                        partial.outputStream().use { output ->
                            response.body!!.byteStream().use { input ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    ensureActive()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    output.write(buffer, 0, count)
                                }
                            }
                        }
                    }
                    check(partial.renameTo(file))
                }.onFailure { partial.delete() }
            }
        }
        return uri
    }

    fun invalidate() {
        file.delete()
    }

    fun close() {
        download?.cancel()
        download = null
    }

    private companion object {
        val client = OkHttpClient()
    }
}
