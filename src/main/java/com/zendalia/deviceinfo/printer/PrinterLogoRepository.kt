/*
 * Keeps one store's printer logo settings in step between the server and a local PrinterLogoStore,
 * and uploads custom logo images. Every public suspend call starts with identity() and repeats it
 * after network calls, so a change of user or store partway through makes the call fail. refresh()
 * and save() both pass server settings through cache(), which makes sure the image bytes are held
 * locally before the settings are saved. save() calls preupload() for a new custom image;
 * preupload() keeps per-image state in this instance, so retries with the same bytes reuse one
 * file key.
 */
package com.zendalia.deviceinfo.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.zendalia.deviceinfo.data.CustomerImageProcessor
import com.zendalia.deviceinfo.data.CustomerImagePurpose
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.calculateQiniuEtag
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiCoreClient
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.RechargeEvidenceFilePayload
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PrinterLogoRepository(
    private val context: Context,
    private val api: EggApiCoreClient,
    private val session: SessionRepository,
    private val contentScope: String
) {
    /**
     * Local settings and image bytes, keyed by the same scope string that identity() checks
     * against.
     */
    private val store = PrinterLogoStore(context, contentScope)
    private val client = OkHttpClient.Builder().callTimeout(Duration.ofSeconds(30L)).build()
    /**
     * Upload state for the most recent candidate image. A different content hash resets all four
     * fields; the same hash reuses the file key and any result already confirmed.
     */
    private var candidateHash = ""; private var candidateID = ""
    private var candidateFile: RechargeEvidenceFilePayload? = null; private var candidateAttempted = false

    fun local(): PrinterLogoSettings = store.load()

    /**
     * Returns (userId, storeId). It builds a length-prefixed scope from a fixed prefix, the user
     * id and the store id, for example "2:u1" for user id "u1", and compares it with contentScope.
     * A missing store id always fails.
     */
    private suspend fun identity(): Pair<String, String> {
        val current = session.loadVerifiedSession()
            ?: throw IllegalArgumentException("请重新登录后设置品牌Logo")
        val store = current.activeStoreId.orEmpty()
        val scope = listOf("https://api.example", current.userId, store).joinToString("|") {
            "${it.length}:$it"
        }
        // The repository only serves the account and store it was created for.
        if (store.isEmpty() || scope != contentScope) error("账号或店铺已变化，请重新打开打印设置")
        return current.userId to store
    }

    suspend fun refresh(): PrinterLogoSettings {
        val ids = identity()
        val settings = api.printerLogo().validated()
        // identity() is checked a second time so a session that changed while the request was in
        // flight is rejected.
        if (settings.accountId != ids.first || settings.storeId != ids.second || identity() != ids) {
            error("Logo归属与当前账号不一致")
        }
        cache(settings)
        withContext(Dispatchers.IO) { store.save(settings) }
        // The download URL is only used inside cache(); callers get settings with it blanked.
        return settings.copy(imageUrl = "")
    }

    /**
     * The processed PNG bytes are also put in the store, so a later preupload() or preview finds
     * them.
     */
    suspend fun prepare(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        CustomerImageProcessor(context.contentResolver, context.cacheDir).prepare(
            uri,
            CustomerImagePurpose.PRINTER_LOGO
        ).use { it.openStream(context.contentResolver).use { value -> value.readBytes() }.also(store::put) }
    }

    fun preview(value: PrinterLogoSettings, candidate: ByteArray? = null, paperWidthMm: Int = 58): Bitmap {
        // Candidate bytes are previewed only for a CUSTOM source; otherwise the stored image is
        // used. A failed decode throws instead of returning null.
        val bitmap = if (value.source == "CUSTOM" && candidate != null) requireNotNull(BitmapFactory.decodeByteArray(candidate, 0, candidate.size)) else store.bitmap(value)
        // The source bitmap is recycled even if rasterizing throws, so only the monochrome result
        // reaches the caller.
        return try { PrinterLogoRaster.monochrome(bitmap, value, paperWidthMm) } finally { bitmap.recycle() }
    }

    suspend fun preupload(candidate: ByteArray): RechargeEvidenceFilePayload {
        val ids = identity()
        val file = withContext(Dispatchers.IO) { store.put(candidate) }
        if (candidateHash != file.first) {
            candidateHash = file.first
            candidateID = UUID.randomUUID().toString()
            candidateFile = null
            candidateAttempted = false
        }
        candidateFile?.let { return it }
        val fileKey = candidateID
        // After an earlier upload attempt with this key, the server is asked first whether the
        // object already arrived. Only the not-uploaded code leads on to a fresh authorization.
        if (candidateAttempted) {
            try {
                return preuploadVerify(ids, fileKey, file).also { candidateFile = it }
            } catch (error: ApiException) {
                if (error.code != "RECHARGE_EVIDENCE_NOT_UPLOADED") throw error
            }
        }
        val auth = api.printerLogoAuthorization(
            PrinterLogoUploadRequest(fileKey, "image/png", file.second.length(), ids.second, ids.first)
        )
        // The authorization must echo the requested key and give an https upload URL, and the
        // session must be unchanged.
        if (identity() != ids || auth.fileKey != fileKey || !auth.uploadUrl.startsWith("https://")) {
            error("Logo上传授权无效")
        }
        // Set before uploading, so a retry with the same bytes checks with the server first even
        // if this upload fails partway.
        candidateAttempted = true
        val recovered: RechargeEvidenceFilePayload? = try {
            ObjectUploadSource.durable(file.second, "image/png").use {
                QiniuUploadClient(context.contentResolver).upload(it, auth, "printer-logo")
            }
            null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The object may have been stored despite the failure; the original error stands unless the server confirms it.
            try {
                preuploadVerify(ids, fileKey, file)
            } catch (verifyError: CancellationException) {
                throw verifyError
            } catch (ignored: Exception) {
                throw cause
            }
        }
        // recovered is non-null only when the upload failed but the server confirmed the object;
        // otherwise confirmation runs now.
        return (recovered ?: preuploadVerify(ids, fileKey, file)).also { candidateFile = it }
    }

    private suspend fun preuploadVerify(
        ids: Pair<String, String>,
        fileKey: String,
        file: Pair<String, File>
    ): RechargeEvidenceFilePayload {
        if (identity() != ids) error("账号或店铺已变化")
        val uploaded = api.recoverPrinterLogo(fileKey)
        // Acceptance needs the same session, store and key, a VERIFIED or ACTIVE status, and an
        // object hash equal to the hash of the local file.
        if (
            identity() != ids ||
            uploaded.storeId != ids.second ||
            uploaded.fileKey != fileKey ||
            uploaded.status !in setOf("VERIFIED", "ACTIVE") ||
            uploaded.objectHash != file.first
        ) {
            error("Logo确认结果不一致")
        }
        return uploaded
    }

    suspend fun save(value: PrinterLogoSettings, candidate: ByteArray?): PrinterLogoSettings {
        val ids = identity()
        val updated = if (value.source == "CUSTOM" && candidate != null) {
            val file = preupload(candidate)
            // candidateHash was set by preupload() from the same bytes, so it matches the hash the
            // server confirmed.
            value.copy(fileKey = file.fileKey, objectHash = candidateHash, fileSize = candidate.size.toLong())
        } else value
        updated.validated()
        if (identity() != ids) error("账号或店铺已变化")
        val requestID = UUID.randomUUID().toString()
        // The expected version comes from the settings passed in, which the server uses for
        // optimistic concurrency.
        val payload = PrinterLogoRequest(
            requestID,
            value.version,
            ids.second,
            ids.first,
            updated.source,
            updated.enabled,
            updated.widthMm,
            updated.heightMm,
            updated.aspectLocked,
            updated.fileKey
        )
        val remote = try {
            api.savePrinterLogo(payload)
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause
            // The save may have been applied even though the call failed.
            val current = try {
                api.printerLogo()
            } catch (ignored: Exception) {
                throw cause
            }
            // A save that failed in transit counts as applied only if the server's last request id
            // equals this request's id; otherwise the original error is rethrown.
            if (current.lastRequestId != payload.clientRequestId) throw cause else current
        }
        val valid = remote.accountId == ids.first &&
            remote.storeId == ids.second &&
            identity() == ids &&
            remote.lastRequestId == payload.clientRequestId &&
            remote.version == payload.expectedVersion + 1 &&
            remote.source == updated.source &&
            remote.enabled == updated.enabled &&
            remote.widthMm == updated.widthMm &&
            remote.heightMm == updated.heightMm &&
            remote.aspectLocked == updated.aspectLocked &&
            remote.fileKey == updated.fileKey &&
            remote.objectHash == updated.objectHash
        if (!valid) error("Logo保存结果待核实，请重新进入后查看")
        cache(remote)
        withContext(Dispatchers.IO) { store.save(remote) }
        return remote.copy(imageUrl = "")
    }

    private suspend fun cache(settings: PrinterLogoSettings) = withContext(Dispatchers.IO) {
        // Settings with no file key have no image to fetch.
        if (settings.fileKey.isEmpty()) return@withContext
        // If the store can load an image for this hash and size without throwing, no download is
        // done.
        runCatching { store.image(settings.objectHash, settings.fileSize) }.onSuccess { return@withContext }
        if (!settings.imageUrl.startsWith("https://")) error("Logo下载授权无效")
        client.newCall(Request.Builder().url(settings.imageUrl).build()).execute().use { response ->
            if (!response.isSuccessful) error("Logo下载失败，请重试")
            val bytes = response.body!!.byteStream().use { input ->
                ByteArrayOutputStream().also { out ->
                    val buffer = ByteArray(8192)
                    // Stops reading once more than 1 MiB has arrived; the size check below then rejects it.
                    while (out.size() <= 1048576L) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        out.write(buffer, 0, count)
                    }
                }.toByteArray()
            }
            // Size and etag must both match the settings before the bytes are stored.
            if (bytes.size.toLong() != settings.fileSize || calculateQiniuEtag(bytes.inputStream()) != settings.objectHash) {
                error("Logo图片核验失败")
            }
            store.put(bytes)
            // The downloaded buffer is zeroed once the store has taken the bytes.
            bytes.fill(0)
        }
    }
}
